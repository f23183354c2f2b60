/*
 * Hosts the app's single Compose screen stack and bridges Android USB broadcasts, deep-link
 * intents and lifecycle callbacks into MainViewModel. The viewModel field is assigned only during
 * the first composition, so every receiver and callback first checks isViewModelReady and does
 * nothing before then. doRequestPermission, usbPermissionReceiver and a 3-second delayed check
 * share pendingCamera, hasPendingDialog and permissionRetryCount to turn one permission request
 * into exactly one onUsbPermissionResult, or into a logged wait. The Composable helpers below the
 * class draw the splash, the dialogs and the print animation layered inside the Box built in
 * onCreate.
 */
package com.torvotra.instantprint.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.service.AppForegroundTracker
import com.torvotra.instantprint.ui.screens.LoginScreen
import com.torvotra.instantprint.ui.screens.MainScreen
import com.torvotra.instantprint.ui.screens.Axis
import com.torvotra.instantprint.ui.screens.awaitPrintAnimation
import com.torvotra.instantprint.ui.theme.TORVOTRATheme
import com.torvotra.instantprint.util.NotificationUtil
import com.torvotra.instantprint.R

class MainActivity : ComponentActivity() {

    /**
     * Main-thread handler that runs the delayed permission-dialog check; onDestroy clears all of
     * its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Camera whose USB permission is being requested; its id has the form "usb_<deviceId>", and
     * the permission callback uses it to reject grants for a different device.
     */
    private var pendingCamera: DiscoveredCamera? = null
    /**
     * True from the moment requestPermission is called until a callback or the delayed check
     * settles it; while true, doRequestPermission only logs and does not open a second system
     * dialog.
     */
    private var hasPendingDialog = false

    /**
     * Assigned inside setContent, so it stays uninitialized until first composition; anything that
     * can run earlier must check isViewModelReady.
     */
    lateinit var viewModel: MainViewModel

    // 权限被拒绝的累计次数，用于日志
    private var permissionRetryCount = 0

    /**
     * Receives the broadcast that UsbManager sends through the PendingIntent built in
     * doRequestPermission, and reports the result to the view model.
     */
    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The filter registers only this action, but the check also guards against any other
            // intent reaching the receiver.
            if (ACTION_USB_PERMISSION != intent.action) return
            // A callback can arrive before composition has created the view model; it is dropped
            // in that case.
            if (!isViewModelReady()) return

            // API 33 added the typed getParcelableExtra overload; older releases need the
            // deprecated untyped call.
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            }
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            // Any callback ends the wait for the dialog, whether granted or not, so a later
            // doRequestPermission may open a new dialog.
            hasPendingDialog = false
            viewModel.addLog("收到权限回调: granted=$granted, deviceId=${device?.deviceId ?: -1}",
                if (granted) com.torvotra.instantprint.data.model.LogType.SUCCESS else com.torvotra.instantprint.data.model.LogType.WARNING)

            val usbManager = getSystemService(USB_SERVICE) as UsbManager
            // The grant flag is checked again against UsbManager.hasPermission so that success
            // needs both the extra and the system's current state.
            if (granted && device != null && usbManager.hasPermission(device)) {
                // Example: pendingCamera.id "usb_1003" gives 1003; if nothing is pending, or the
                // suffix is not a number, pendingId is null and no identity check is done.
                val pendingId = pendingCamera?.id?.removePrefix("usb_")?.toIntOrNull()
                // A grant for another device leaves pendingCamera set and reports nothing, so the
                // caller keeps waiting for the matching callback or a later request.
                if (pendingId != null && device.deviceId != pendingId) {
                    viewModel.addLog("权限回调身份不匹配（期望 deviceId=$pendingId, 实到 ${device.deviceId}）⇒ 已忽略该回调，等待下一次", com.torvotra.instantprint.data.model.LogType.WARNING)
                    return
                }
                // Success resets the retry counter and clears pendingCamera, so a later callback
                // has no identity to compare against.
                permissionRetryCount = 0
                pendingCamera = null
                viewModel.onUsbPermissionResult(true)
                return
            }

            // Reached when the callback says denied or carries no device; the pending device is
            // looked up again by id to see whether permission exists anyway.
            val pendingId = pendingCamera?.id?.removePrefix("usb_")?.toIntOrNull()
            // Null when nothing is pending or the device is no longer attached, which falls
            // through to the denied path.
            val targetDevice = pendingId?.let { usbManager.deviceList.values.find { d -> d.deviceId == it } }
            if (targetDevice != null && usbManager.hasPermission(targetDevice)) {
                viewModel.addLog("系统回调异常但实际有权限（Flyme bug），直接继续连接", com.torvotra.instantprint.data.model.LogType.SUCCESS)
                permissionRetryCount = 0
                pendingCamera = null
                viewModel.onUsbPermissionResult(true)
                return
            }

            // Counted only for the log text; no branch here reads the counter, and retrying is
            // left to the view model.
            permissionRetryCount++
            viewModel.addLog("权限被拒绝 (${permissionRetryCount}/100)，交由主循环重试", com.torvotra.instantprint.data.model.LogType.WARNING)

            // Denial is reported without clearing pendingCamera, so a retried request still
            // carries the same expected device.
            viewModel.onUsbPermissionResult(false)
        }
    }

    /**
     * Uses the lateinit property reference, which is the only way to test a lateinit field without
     * triggering UninitializedPropertyAccessException.
     */
    private fun isViewModelReady() = ::viewModel.isInitialized

    /**
     * Despite its name, handles both attach and detach broadcasts while the activity is alive and
     * forwards each to onUsbEvent with source "动态广播".
     */
    private val usbDeviceDetachedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!isViewModelReady()) return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    }
                    viewModel.addLog("USB 设备已拔出: ${device?.productName ?: "unknown"}", com.torvotra.instantprint.data.model.LogType.WARNING)
                    // 用户开启了断开震动且相机处于连接态时，震动提示（与是否正在传输照片无关）
                    if (viewModel.localStorage.isUsbDisconnectVibrationEnabled() && viewModel.cameraConnected.value) {
                        // Long-press haptic feedback on the window's decor view gives the
                        // vibration without requiring a separate vibrator service.
                        @Suppress("DEPRECATION")
                        window.decorView.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
                    }
                    // Only the toast depends on an active upload; the detach event below is
                    // reported in every case.
                    if (viewModel.photoUploadActive.value) {
                        com.torvotra.instantprint.ui.components.TorvotraToast.show(
                            "相机已断开；已加入队列的照片会继续上传"
                        )
                    }
                    // The device key is built as vendorId:productId:deviceId in decimal, e.g.
                    // 1200:50:1003; with no device extra, null is passed instead.
                    viewModel.onUsbEvent(false, device?.let { "${it.vendorId}:${it.productId}:${it.deviceId}" }, "动态广播", this@MainActivity)
                }
                // Attach events seen here and in onNewIntent both reach onUsbEvent, each tagged
                // with a different source string.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    }
                    viewModel.addLog("USB 设备插入(动态广播): ${device?.productName ?: "unknown"}", com.torvotra.instantprint.data.model.LogType.INFO)
                    viewModel.onUsbEvent(true, device?.let { "${it.vendorId}:${it.productId}:${it.deviceId}" }, "动态广播", this@MainActivity)
                }
            }
        }
    }

    companion object {
        /**
         * Custom action that pairs the PendingIntent in doRequestPermission with
         * usbPermissionReceiver's filter; both must use the same string.
         */
        private const val ACTION_USB_PERMISSION = "com.torvotra.instantprint.USB_PERMISSION"
        private const val PREFS_NAME = "torvotra_prefs"
        private const val KEY_BACKGROUND_RUN_ENABLED = "background_run_enabled"
    }

    /**
     * Order matters: background permissions and receivers are set up before setContent, but until
     * composition assigns viewModel the receivers and the resume observer do nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars; the status-bar icon colour is then chosen in
        // the SideEffect below.
        enableEdgeToEdge()

        // Initialize notification util
        NotificationUtil.init(this)
        // 安装全局图片加载器
        com.torvotra.instantprint.util.AppImageLoader.install(this)
        // 根据用户持久化开关统一申请后台权限（通知 + 电池优化白名单）；
        // 用户关闭后台运行时不再拉起电池优化系统弹窗
        val bgEnabled = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_BACKGROUND_RUN_ENABLED, true)
        // The preference defaults to true, so on a first launch both the notification prompt and
        // the battery-optimization screen can appear.
        if (bgEnabled) {
            requestBackgroundPermissions()
        }

        // Monitor return to foreground
        lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            // Runs on every resume, including the first one after onCreate, but is skipped until
            // the view model exists.
            override fun onResume(owner: androidx.lifecycle.LifecycleOwner) {
                if (!isViewModelReady()) return
                viewModel.onAppReturnToForeground(this@MainActivity)
                // 回到前台时尝试恢复登录会话
                viewModel.tryRestoreSessionOnForeground()
            }
        })

        // Both receivers are registered here and unregistered in onDestroy, so they only work
        // while this activity instance exists.
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // From API 34, apps targeting it must pass an export flag for receivers of non-system
        // broadcasts; RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from this app and the
        // system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            val f = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            }
            registerReceiver(usbDeviceDetachedReceiver, f, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbPermissionReceiver, filter)
            val f = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            }
            registerReceiver(usbDeviceDetachedReceiver, f)
        }

        // Sets the app theme after the launch theme so the window background matches the Compose
        // content.
        setTheme(R.style.Theme_TORVOTRAInstantPrint)
        setContent {
            TORVOTRATheme {
                // viewModel() returns the instance kept in the activity's ViewModelStore, so
                // re-running this on recomposition reassigns the same object.
                viewModel = viewModel<MainViewModel>()
                val currentUser by viewModel.currentUser.collectAsStateWithLifecycle()
                val isRestoring by viewModel.isRestoringSession.collectAsStateWithLifecycle()
                var showLoginScreen by remember { mutableStateOf(false) }
                val loginPromptFeature by viewModel.loginPromptFeature.collectAsStateWithLifecycle()

                // 状态栏图标明暗跟随页面：登录页显示时用浅色图标，其余用深色图标
                val view = LocalView.current
                // Runs after every successful recomposition, so the status-bar icon style follows
                // showLoginScreen: light icons over the login page, dark icons elsewhere.
                SideEffect {
                    val window = (view.context as Activity).window
                    WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !showLoginScreen
                }

                // 启动页：冷启动时遮罩主界面，至少展示 2000ms，
                // 且会话恢复完成后才消失：showSplash = !(minSplashShown && !isRestoring)
                var minSplashShown by remember { mutableStateOf(false) }

                // Keyed on Unit, so the link handling, auto-login check and minimum splash timer
                // run once per composition of this content, not on recomposition.
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    // 启动完成，处理支付宝登录回调 Link
                    handleAlipayLoginLink(intent)
                    viewModel.checkAutoLoginOnStartup()
                    // 启动页最短展示时长
                    kotlinx.coroutines.delay(2000)
                    minSplashShown = true
                }

                // Example: at 1 s minSplashShown is false, so the splash shows; at 2.5 s with
                // restoring still true it still shows; it hides only when both the timer has
                // finished and restoring is done.
                val showSplash = !(minSplashShown && !isRestoring)

                // 会话恢复结束仍未登录时打开登录页；登录（含自动登录）后关闭
                val signedOut = currentUser == null
                // Restarts whenever either key changes; while restoring, the login page is left as
                // it is, and afterwards it simply follows whether currentUser is null.
                androidx.compose.runtime.LaunchedEffect(isRestoring, signedOut) {
                    if (!isRestoring) showLoginScreen = signedOut
                }

                // Children are drawn in order, so later entries sit on top: the splash covers
                // MainScreen, LoginScreen and UpdateOverlay, while the toast host and the print
                // animation added after it draw above the splash.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Placed inside the content so it only runs after viewModel has been assigned.
                    UsbCameraPermissionOnStart(viewModel)

                    MainScreen(viewModel)

                    // 登录引导弹窗
                    loginPromptFeature?.let { feature ->
                        LoginRequiredDialog(
                            featureName = feature,
                            onDismiss = { viewModel.clearLoginPrompt() },
                            onLoginClick = {
                                viewModel.clearLoginPrompt()
                                showLoginScreen = true
                            }
                        )
                    }

                    // LoginScreen closes itself through both callbacks; the signed-out effect
                    // above can also reopen it.
                    if (showLoginScreen) {
                        LoginScreen(
                            viewModel = viewModel,
                            onClose = { showLoginScreen = false },
                            onLoginSuccess = { showLoginScreen = false }
                        )
                    }

                    // 主界面各标签、子页与登录页的提示，画在登录页之上；有对话框窗口打开时画在其中（连接弹窗由其内容自己显示），避免重复
                    val toastMessage by viewModel.toastMessage.collectAsStateWithLifecycle()
                    // When messageDialogs is not empty, no capsule toast is drawn here.
                    if (messageDialogs.isEmpty()) toastMessage?.let { message ->
                        CapsuleToast(message = message, onDismiss = { viewModel.clearToastMessage() })
                    }

                    // 版本拦截浮层
                    val gate by viewModel.versionGate.collectAsStateWithLifecycle()
                    // Always composed; how it shows or hides the version gate is left to
                    // UpdateOverlay.
                    com.torvotra.instantprint.update.UpdateOverlay(
                        gate = gate,
                        onDismiss = { viewModel.dismissVersionGate() }
                    )

                    // 启动页：铺在最顶层，遮盖 MainScreen / LoginScreen / UpdateOverlay
                    if (showSplash) {
                        // The spinner and text show only while the session is being restored;
                        // after restoring ends but before the 2 s minimum, the splash shows the
                        // image alone.
                        SplashScreen(startupText = "", visible = isRestoring)
                    }

                    // Torvotra 通用 Toast 宿主（对话框窗口打开时由它画在其上，见 DialogMessageHost）
                    if (messageDialogs.isEmpty()) com.torvotra.instantprint.ui.components.TorvotraToastHost()

                    // 打印动画浮层
                    PrintAnimationHost(viewModel = viewModel)
                }

                // 退出确认：当仍有进行中的连接/上传/打印等任务时，按返回先弹出确认弹窗，
                // 点确认后才退出 App；全部空闲时保持原生返回行为。
                val photoLiveVm = viewModel<PhotoLiveViewModel>()
                // A second, separate view model supplies the upload flag used in the exit check.
                val scanning by viewModel.isScanning.collectAsStateWithLifecycle()
                val connecting by viewModel.isConnecting.collectAsStateWithLifecycle()
                val cameraConnected by viewModel.cameraConnected.collectAsStateWithLifecycle()
                val ftpRunning by viewModel.ftpServerRunning.collectAsStateWithLifecycle()
                val transferring by viewModel.isTransferring.collectAsStateWithLifecycle()
                val printing by viewModel.isPrinting.collectAsStateWithLifecycle()
                val connState by viewModel.connectionState.collectAsStateWithLifecycle()
                val uploading by photoLiveVm.isUploading.collectAsStateWithLifecycle()
                val confirmExit = scanning || connecting || cameraConnected || ftpRunning ||
                    transferring || printing || connState.isConnected || uploading
                var showExitDialog by remember { mutableStateOf(false) }
                // While all eight flags are false the handler is disabled, so Back falls through
                // to the default behaviour and leaves the activity without a prompt.
                BackHandler(enabled = confirmExit) { showExitDialog = true }
                if (showExitDialog) {
                    ExitConfirmDialog(
                        onConfirm = { finish() },
                        onDismiss = { showExitDialog = false }
                    )
                }

                // 版本检查：登录后延迟 2.5 秒
                // 快捷登录也会触发（user?.account 从空→有值）
                val userAccount = currentUser?.account
                // Keyed on the account, so it restarts when the user logs in, switches or logs
                // out; a change within the 2.5 s delay cancels the pending check.
                androidx.compose.runtime.LaunchedEffect(userAccount) {
                    // Reads the current value when the effect starts; a null user or blank account
                    // means no update work.
                    val user = currentUser ?: return@LaunchedEffect
                    if (user.account.isNullOrBlank()) return@LaunchedEffect
                    // Pending downloads are resumed before a new check, with no dialog and
                    // auto-download enabled, once the delay has passed.
                    kotlinx.coroutines.delay(2500)
                    // 先恢复上次未完成的下载
                    com.torvotra.instantprint.update.UpdateManager.resumePendingDownload(this@MainActivity)
                    com.torvotra.instantprint.update.UpdateManager.checkForUpdate(this@MainActivity, showDialog = false, autoDownload = true)
                }
            }
        }
    }

    /**
     * Receives deep links and USB attach intents delivered to the running activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent so later reads of intent see this one instead of the launch intent.
        setIntent(intent)
        // If composition has not happened yet, the new intent is saved only; the first-composition
        // effect then handles a login link through the updated intent.
        if (!isViewModelReady()) return

        val data = intent.data
        // Any torvotra-scheme link is routed to handleAlipayLoginLink, which itself checks the
        // host.
        if (data?.scheme == "torvotra") {
            // 支付宝登录回调，不处理 USB 事件
            handleAlipayLoginLink(intent)
            return
        }

        // Only attach is handled here; detach reaches the app through the dynamic receiver.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED == intent.action) {
            // The deprecated untyped getter is used on every API level here, unlike in the
            // receivers.
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            device?.let {
                viewModel.addLog("USB 设备插入: ${it.productName} vid=0x${it.vendorId.toString(16)} pid=0x${it.productId.toString(16)}", com.torvotra.instantprint.data.model.LogType.INFO)
                viewModel.onUsbEvent(true, "${it.vendorId}:${it.productId}:${it.deviceId}", "onNewIntent", this@MainActivity)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop so AppForegroundTracker can tell whether an activity is started.
        AppForegroundTracker.onActivityStarted()
    }

    override fun onStop() {
        // The tracker is updated before super.onStop, the reverse of the order in onStart.
        AppForegroundTracker.onActivityStopped()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending 3-second permission check so it cannot run after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is ignored.
        try { unregisterReceiver(usbPermissionReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(usbDeviceDetachedReceiver) } catch (_: Exception) {}
    }

    // ==================== 支付宝登录回调 ====================

    private fun handleAlipayLoginLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // Both scheme and host must match; other torvotra links pass through without effect.
        if (uri.scheme != "torvotra" || uri.host != "alipay") return

        val token = uri.getQueryParameter("token")
        // A non-blank token wins over any error parameter and goes straight to token login.
        if (!token.isNullOrBlank()) {
            viewModel.loginWithToken(token)
            return
        }

        val nickname = uri.getQueryParameter("nickname")
        val error = uri.getQueryParameter("error")
        // Example: error=unbound&nickname=abc puts "（abc）" into the unbound message; a missing or
        // unknown error code gives the generic failure text.
        val message = when (error) {
            "denied" -> "您已取消支付宝授权"
            "unbound" -> "该支付宝${if (!nickname.isNullOrBlank()) "（$nickname）" else ""}未绑定账号，请使用账号密码登录"
            else -> "支付宝登录失败，请重试"
        }
        // The message goes through the view model's toast, so it appears in the capsule toast or
        // wherever the view model's toast is shown.
        viewModel.showToast(message)
    }

    // ==================== 权限 ====================

    fun requestBackgroundPermissions() {
        // 1. Request POST_NOTIFICATIONS on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier releases grant
            // it implicitly.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The result goes to onRequestPermissionsResult with request code 3001.
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 3001)
            }
        }

        // 2. Request battery optimization whitelist
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Opens the system whitelist prompt only while the app is still subject to battery
        // optimization, so repeated launches stop asking once allowed.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            // startActivity can throw, e.g. ActivityNotFoundException when no screen handles the
            // action; the failure is ignored.
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            } catch (_: Exception) { }
        }
    }

    /**
     * Entry point the view model uses to get USB permission for a discovered camera; each branch
     * ends with onUsbPermissionResult, except the "dialog already open" branch and the dialog
     * request itself.
     */
    fun doRequestPermission(camera: DiscoveredCamera) {
        val usbManager = getSystemService(USB_SERVICE) as UsbManager
        // Match device by deviceId
        val deviceId = camera.id.removePrefix("usb_").toIntOrNull() ?: run {
            viewModel.addLog("无效的相机ID: ${camera.id}", com.torvotra.instantprint.data.model.LogType.ERROR)
            viewModel.onUsbPermissionResult(false)
            return
        }
        // The deviceId from the id suffix must match a currently attached device; an unplugged
        // camera ends here with a false result.
        val device = usbManager.deviceList.values.find { it.deviceId == deviceId }
        if (device == null) {
            viewModel.addLog("未找到USB设备(deviceId=$deviceId)", com.torvotra.instantprint.data.model.LogType.WARNING)
            // Lists every attached device in the log so a mismatched id can be diagnosed.
            usbManager.deviceList.values.forEach { d ->
                viewModel.addLog("  - ${d.productName} id=${d.deviceId} vid=0x${d.vendorId.toString(16)} pid=0x${d.productId.toString(16)}", com.torvotra.instantprint.data.model.LogType.INFO)
            }
            viewModel.onUsbPermissionResult(false)
            return
        }

        // Set before the permission check so the callback can verify which device was granted.
        pendingCamera = camera

        // With permission already held, no dialog is shown and pendingCamera is cleared
        // immediately.
        if (usbManager.hasPermission(device)) {
            viewModel.addLog("USB权限已就绪(系统已授权)，直接连接相机...", com.torvotra.instantprint.data.model.LogType.SUCCESS)
            permissionRetryCount = 0
            pendingCamera = null
            viewModel.onUsbPermissionResult(true)
            return
        }

        // A request while a dialog is open does not post another delayed check or a new
        // PendingIntent.
        if (hasPendingDialog) {
            viewModel.addLog("USB权限对话框已显示，等待用户响应...", com.torvotra.instantprint.data.model.LogType.INFO)
            return
        }

        viewModel.addLog("请求USB权限(等待系统对话框)... vid=0x${device.vendorId.toString(16)} pid=0x${device.productId.toString(16)}", com.torvotra.instantprint.data.model.LogType.INFO)

        // setPackage makes the broadcast explicit to this app, which matches the not-exported
        // receiver registration.
        val intent = Intent(ACTION_USB_PERMISSION).apply { setPackage(packageName) }
        // Using deviceId as the request code keeps PendingIntents for different devices distinct;
        // FLAG_CANCEL_CURRENT replaces an older one for the same device, and FLAG_IMMUTABLE is
        // required from API 31.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            device.deviceId,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Set before requestPermission so a callback arriving at once finds the flag already set
        // and clears it.
        hasPendingDialog = true
        usbManager.requestPermission(device, pendingIntent)

        // 3 秒后对话框仍未回调时，检查设备与权限状态
        handler.postDelayed({
            // If a callback already cleared the flag, the check does nothing.
            if (hasPendingDialog) {
                // Re-queries the attached devices because the camera may have been unplugged
                // during the 3 s.
                val deviceExists = usbManager.deviceList.values.any { d -> d.deviceId == deviceId }
                if (deviceExists && usbManager.hasPermission(device)) {
                    viewModel.addLog("对话框超时但权限已获得，继续连接", com.torvotra.instantprint.data.model.LogType.SUCCESS)
                    hasPendingDialog = false
                    pendingCamera = null
                    viewModel.onUsbPermissionResult(true)
                    return@postDelayed
                }
                // An unplugged device ends the wait with failure; pendingCamera is left in place.
                if (!deviceExists) {
                    viewModel.addLog("设备已断开", com.torvotra.instantprint.data.model.LogType.ERROR)
                    hasPendingDialog = false
                    viewModel.onUsbPermissionResult(false)
                    return@postDelayed
                }
                // No further check is scheduled, so from here only the receiver callback can
                // settle the request.
                viewModel.addLog("USB权限对话框仍在显示，继续等待用户响应...", com.torvotra.instantprint.data.model.LogType.INFO)
            }
        }, 3000)
    }
}

// ==================== 启动页与弹窗 ====================

/** 启动页：品牌图铺满；会话恢复中（visible）时在底部显示加载提示 */
@Composable
fun SplashScreen(startupText: String, visible: Boolean) {
    // Full-screen white cover whose empty tap detector consumes taps so nothing beneath reacts
    // while the splash is up.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center
    ) {
        // The background image is cropped to fill the screen while the logo stays at a fixed 160
        // dp in the centre.
        Image(
            painter = painterResource(R.drawable.splash_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Image(
            painter = painterResource(R.drawable.splash_image),
            contentDescription = "考拉云传",
            modifier = Modifier.size(160.dp)
        )
        // Only this bottom block depends on visible; the images always show while the splash is
        // composed.
        if (visible) {
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color(0xFF0D9488), strokeWidth = 2.dp)
                Spacer(Modifier.height(10.dp))
                // MainActivity passes an empty startupText, so ifBlank supplies the default
                // restoring text.
                Text(startupText.ifBlank { "正在恢复登录…" }, color = Color(0xFF8E8E93), fontSize = 13.sp)
            }
        }
    }
}

/** 登录引导弹窗：未登录时使用需要账号的功能 */
@Composable
fun LoginRequiredDialog(featureName: String, onDismiss: () -> Unit, onLoginClick: () -> Unit) {
    // Both the dismiss button and tapping outside call onDismiss; only the confirm button calls
    // onLoginClick.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("需要登录", fontWeight = FontWeight.Bold) },
        text = { Text("使用「$featureName」需要先登录账号") },
        confirmButton = { TextButton(onClick = onLoginClick) { Text("去登录", fontWeight = FontWeight.SemiBold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** 退出确认：仍有进行中的任务时按返回弹出 */
@Composable
fun ExitConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside or Cancel only closes the dialog; MainActivity passes finish for confirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("确定退出？", fontWeight = FontWeight.Bold) },
        text = { Text("仍有进行中的连接、上传或打印任务，退出后将会中断。") },
        confirmButton = {
            TextButton(onClick = onConfirm, content = ComposableSingletonsMainActivityKt.exitButtonLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsMainActivityKt.cancelButtonLabel)
        }
    )
}

/** 启动时若已插着 USB 相机，自动申请权限并连接 */
@Composable
fun UsbCameraPermissionOnStart(viewModel: MainViewModel) {
    // Returns without composing anything when the context is not a MainActivity, e.g. in a
    // preview.
    val activity = LocalContext.current as? MainActivity ?: return
    // Runs once when this enters composition, passing the activity so the view model can call back
    // into doRequestPermission.
    LaunchedEffect(Unit) { viewModel.autoRequestUsbPermission(activity) }
}

/** 打印动画浮层：每次送打，缩略图像相纸一样从打印机口滑出，3.2 秒后消失 */
@Composable
fun PrintAnimationHost(viewModel: MainViewModel) {
    // Holds the event currently animating; null means nothing is drawn.
    val printAnimEvent = remember { mutableStateOf<PrintAnimationEvent?>(null) }
    // Collects for as long as this composable stays with the same view model, handing the state
    // holder to PrintAnimationEventCollector.
    LaunchedEffect(viewModel) {
        viewModel.printAnimationEvent.collect(PrintAnimationEventCollector(printAnimEvent))
    }
    // With no event, nothing is composed below this line.
    val event = printAnimEvent.value ?: return
    // When the setting is off, the event is cleared at once so no overlay is shown and the next
    // event starts fresh.
    if (!viewModel.localStorage.isPrintAnimationEnabled()) {
        printAnimEvent.value = null
        return
    }
    // Keyed on the event, so each new print event starts again at phase 0.
    val phase = remember(event) { mutableStateOf(0.0) }
    // The first frame time is the animation's start; awaitPrintAnimation drives phase and clears
    // the event through the lambda when done.
    LaunchedEffect(event) {
        val start = withFrameNanos { it }
        awaitPrintAnimation(start, { printAnimEvent.value = null }, phase)
    }
    // Decoded once per thumbnail path; a missing path, a failed decode or an exception leaves
    // thumb null and the paper blank.
    val thumb = remember(event.thumbPath) {
        event.thumbPath?.let { runCatching { android.graphics.BitmapFactory.decodeFile(it)?.asImageBitmap() }.getOrNull() }
    }
    // Both values below are computed from phase on each recomposition.
    val p = phase.value
    // slide uses the span from phase 0.1 to STILL_PHASE × 0.6 of the animation.
    val slide = Axis.easeOut(Axis.seg(p, 0.1, Axis.STILL_PHASE * 0.6))
    // fade is 1 minus an eased value over the span from STILL_PHASE to 1.0, so it drives the
    // panel's alpha.
    val fade = 1.0 - Axis.easeInOut(Axis.seg(p, Axis.STILL_PHASE, 1.0))
    // Centred dark rounded panel holding the sliding paper and the caption.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .graphicsLayer { alpha = fade.toFloat() }
                .background(Color(0xCC1C1C1E), RoundedCornerShape(16.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // clipToBounds makes this 150 × 190 dp box the printer slot: the paper is invisible
            // while it lies above the box's top edge.
            Box(Modifier.size(width = 150.dp, height = 190.dp).clipToBounds(), contentAlignment = Alignment.TopCenter) {
                // translationY = (slide − 1) × height: at slide 0 the 180 dp paper is shifted up
                // by 180 dp and fully hidden; at 0.5 it is 90 dp up; at 1 it rests at the top.
                Box(
                    Modifier
                        .size(width = 130.dp, height = 180.dp)
                        .graphicsLayer { translationY = ((slide - 1.0) * size.height).toFloat() }
                        .background(Color.White, RoundedCornerShape(4.dp))
                        .padding(6.dp)
                ) {
                    // Without a decoded thumbnail, only the white paper slides out.
                    if (thumb != null) {
                        Image(thumb, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Shows the file name and copy count carried by the event.
            Text("正在打印 ${event.fileName} × ${event.count}", color = Color.White, fontSize = 13.sp)
        }
    }
}
