package com.torvotra.instantprint.ui.screens

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.WifiFind
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.torvotra.instantprint.ui.CapsuleToast
import com.torvotra.instantprint.ui.DialogMessageHost
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.clearToastMessage
import com.torvotra.instantprint.ui.connectByAutoScan
import com.torvotra.instantprint.ui.connectWithLastOctet
import com.torvotra.instantprint.ui.disconnect
import com.torvotra.instantprint.ui.refresh
import com.torvotra.instantprint.ui.theme.primary
import com.torvotra.instantprint.ui.theme.textHint
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Shows ConnectionContent in a dialog that fills the window; onDismiss is called both for the
 * platform dismiss request and for taps on the dimmed scrim.
 */
@Composable
fun ConnectionDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // Turning off the platform default width lets the dialog content span the whole window, so the
    // scrim Box below can cover the full screen and catch outside taps.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Tapping the dimmed background dismisses; the inner box swallows clicks on the content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x99000000))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                ),
            contentAlignment = Alignment.Center
        ) {
            // Wraps its content and is centred by the outer Box; the null indication keeps its
            // absorbing click from drawing a ripple.
            Box(
                modifier = Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                ConnectionContent(viewModel, cardContainerColor = Color.White, cardElevation = 3.dp)
            }
        }
        DialogMessageHost()
    }
}

/** True while ConnectionContent is composed: it draws MainViewModel's toastMessage itself. */
internal var connectionToastShown by mutableStateOf(false)
    private set

fun parseUrlIpParts(url: String): IpParts? {
    val regex = """http://(\d+)\.(\d+)\.(\d+)\.(\d+):\d+""".toRegex()
    val match = regex.find(url) ?: return null
    return IpParts(
        prefix = "${match.groupValues[1]}.${match.groupValues[2]}.${match.groupValues[3]}.",
        lastOctet = match.groupValues[4]
    )
}

/**
 * Holds the connection form's UI state. prefix and lastOctet are the two halves of the server
 * address. showScanner switches the whole content between the QR scanner and the form card.
 * isAutoScanning marks an auto-scan started here and drives both the spinner label and the
 * disabled button. All four are remembered per composition, so they reset when the dialog leaves
 * composition.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun ConnectionContent(
    model: MainViewModel,
    cardContainerColor: Color,
    cardElevation: Dp
) {
    val context = LocalContext.current
    val lastOctet = remember { mutableStateOf("") }
    val prefix = remember { mutableStateOf("") }
    val showScanner = remember { mutableStateOf(false) }
    val isAutoScanning = remember { mutableStateOf(false) }

    val isConnecting by model.isConnecting.collectAsStateWithLifecycle()
    val connectionState by model.connectionState.collectAsStateWithLifecycle()
    val toastMessage by model.toastMessage.collectAsStateWithLifecycle()
    val serverUrl = remember { derivedStateOf {
        val lastOctetValue = lastOctet.value.trim()
        if (lastOctetValue.isNotBlank()) "http://${prefix.value}$lastOctetValue:8080" else ""
    } }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        val cachedLocalPrefix = model.connectionRepository.getLocalIpPrefix()
        if (cachedLocalPrefix != null) {
            prefix.value = cachedLocalPrefix
        }
        val cachedServerUrl = model.connectionRepository.getServerUrl()
        if (cachedServerUrl != null) {
            val parts = parseUrlIpParts(cachedServerUrl)
            if (parts != null) {
                if (cachedLocalPrefix == null || parts.prefix == cachedLocalPrefix) {
                    prefix.value = parts.prefix
                }
                lastOctet.value = parts.lastOctet
            }
        }
    }

    // Keyed on context and model, so the callback is registered again if either changes, and
    // onDispose unregisters it; one registration is alive while this content is composed. When a
    // default network becomes available, the prefix is refreshed from the repository but the typed
    // octet is kept.
    DisposableEffect(context, model) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val localIpPrefix = model.connectionRepository.getLocalIpPrefix()
                if (localIpPrefix != null) {
                    prefix.value = localIpPrefix
                }
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        onDispose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)

    // The scanner branch replaces the form card entirely; the toast at the end is still drawn in
    // both branches.
    if (showScanner.value) {
        if (cameraPermissionState.status.isGranted) {
            // A scan result that does not parse leaves both fields unchanged, but the scanner
            // closes either way.
            QRScannerScreen(
                onScanResult = { scannedUrl ->
                    val parts = parseUrlIpParts(scannedUrl)
                    if (parts != null) {
                        prefix.value = parts.prefix
                        lastOctet.value = parts.lastOctet
                    }
                    showScanner.value = false
                },
                onClose = { showScanner.value = false }
            )
        } else {
            // Requests the camera permission once each time this branch enters composition, and
            // the button below lets the user ask again. Once the permission is granted, the status
            // change recomposes into the scanner branch.
            LaunchedEffect(Unit) {
                cameraPermissionState.launchPermissionRequest()
            }
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("需要相机权限来扫描二维码")
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(onClick = { cameraPermissionState.launchPermissionRequest() }) { Text("授予权限") }
                    Spacer(modifier = Modifier.height(8.dp))
                    TextButton(onClick = { showScanner.value = false }) { Text("取消") }
                }
            }
        }
    } else {
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = cardContainerColor),
            elevation = CardDefaults.cardElevation(defaultElevation = cardElevation)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                Text(
                    text = "请输入电脑上显示的数字，\n或者通过扫码连接",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    color = textHint,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Input is reduced to digits and cut to three characters, so pasting "1a234"
                    // stores "123". Values above 255 are not rejected here.
                    OutlinedTextField(
                        value = lastOctet.value,
                        onValueChange = { newValue ->
                            val filtered = newValue.filter { it.isDigit() }.take(3)
                            lastOctet.value = filtered
                        },
                        modifier = Modifier.weight(1f),
                        textStyle = LocalTextStyle.current.copy(
                            fontSize = 18.sp,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 22.sp,
                        ),
                        placeholder = {
                            Text(
                                "输入IP末位（如110）",
                                color = textHint,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth()
                            )
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(24.dp),
                        )
                    Spacer(modifier = Modifier.width(12.dp))
                    // Only opens the scanner view; the permission check happens in the showScanner
                    // branch above.
                    IconButton(
                        onClick = { showScanner.value = true },
                        modifier = Modifier.size(56.dp).clip(CircleShape).background(primary.copy(alpha = 0.1f))
                    ) {
                        Icon(
                            imageVector = Icons.Default.PhotoCamera,
                            contentDescription = "Scan QR",
                            tint = primary
                        )
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // Acts as auto-search, connect or disconnect depending on state. It is disabled
                // only while an auto-scan is running with no connection active or pending, which
                // blocks a second scan. When connected or connecting it stays enabled, so the user
                // can always disconnect.
                Button(
                    onClick = {
                        if (!connectionState.isConnected && !isConnecting) {
                            // A blank octet means there is no address to try, so the view model's
                            // auto-scan is started instead of a direct connection.
                            if (lastOctet.value.isBlank()) {
                                if (!isAutoScanning.value && !isConnecting) {
                                    isAutoScanning.value = true
                                    // On a non-null result, result.first becomes the prefix and
                                    // result.second the octet. This also switches the button label
                                    // from auto-search to connect.
                                    model.connectByAutoScan { result ->
                                        if (result != null) {
                                            prefix.value = result.first
                                            lastOctet.value = result.second.toString()
                                        }
                                    }
                                    // isAutoScanning is cleared once the view model's isConnecting
                                    // falls back to false (the scan, and any connect it started, has
                                    // ended), which ends the spinner state and enables the button again.
                                    scope.launch {
                                        model.isConnecting.first { !it }
                                        isAutoScanning.value = false
                                    }
                                }
                            } else if (!isConnecting) {
                                // Passes both the raw octet and the derived serverUrl. When the
                                // callback's URL parses, only the prefix is updated, so the
                                // displayed octet stays as typed.
                                if (!connectionState.isConnected) {
                                    model.connectWithLastOctet(lastOctet.value, serverUrl.value) { url ->
                                        val parsed = parseUrlIpParts(url)
                                        if (parsed != null) prefix.value = parsed.prefix
                                    }
                                } else {
                                    model.refresh()
                                }
                            }
                        } else {
                            // Reached when a connection is active or one is pending, so the same
                            // button doubles as disconnect in both states.
                            model.disconnect()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !isAutoScanning.value || connectionState.isConnected || isConnecting,
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = when {
                            // Colour precedence follows the label below: red while connected or
                            // connecting, purple for the auto-search state with a blank octet,
                            // otherwise the theme primary colour.
                            connectionState.isConnected || isConnecting -> Color(0xFFE53935)
                            lastOctet.value.isBlank() && !connectionState.isConnected -> Color(0xFF7B1FA2)
                            else -> primary
                        }
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 3.dp, pressedElevation = 6.dp)
                ) {
                    // The label order mirrors the click handler. Connected or connecting shows the
                    // power icon with disconnect text; an active auto-scan shows a white spinner;
                    // a blank octet shows the search icon; otherwise the cable icon with connect
                    // text appears.
                    when {
                        connectionState.isConnected || isConnecting -> {
                            Icon(Icons.Default.PowerSettingsNew, null, modifier = Modifier.size(20.dp))
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("断开", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                        isAutoScanning.value -> {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("搜索中...", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                        lastOctet.value.isBlank() -> {
                            Icon(Icons.Default.WifiFind, null, modifier = Modifier.size(20.dp))
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("自动搜索", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                        else -> {
                            Icon(Icons.Default.Cable, null, modifier = Modifier.size(20.dp))
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("连接", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
    // Drawn after either branch, so messages appear over the scanner or the card; dismissal is
    // reported to the view model through clearToastMessage. While this content is up, the dialog's
    // DialogMessageHost leaves the same message to it.
    DisposableEffect(Unit) {
        connectionToastShown = true
        onDispose { connectionToastShown = false }
    }
    toastMessage?.let { message ->
        CapsuleToast(
            message = message,
            onDismiss = { model.clearToastMessage() }
        )
    }
}
