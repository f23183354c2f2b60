/*
 * Shows a pre-connection self-check dialog that turns camera, USB/FTP, storage, permission and
 * battery state into a list of rated items. The dialog collects the view model's state flows and
 * passes them to buildSelfCheckItems, which also queries the system for power, permission and
 * free-space facts. The counts of FAIL and WARN items pick the header's colour, icon and summary
 * line; each item is drawn by SelfCheckRow. The guide text for the camera comes from
 * brandUsbGuide, keyed on the model string built in the dialog. Refresh bumps a counter to
 * recompute the list, and Copy puts a plain-text report on the clipboard.
 */
package com.torvotra.instantprint.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.ui.MainViewModel

@Composable
fun CameraSelfCheckDialog(
    mainViewModel: MainViewModel,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val cameraConnected by mainViewModel.cameraConnected.collectAsStateWithLifecycle()
    val cameraDevices by mainViewModel.cameraDiscovered.collectAsStateWithLifecycle()
    val usbMode by mainViewModel.usbConnectionMode.collectAsStateWithLifecycle()
    val ftpEnabled by mainViewModel.ftpCameraEnabled.collectAsStateWithLifecycle()
    val ftpRunning by mainViewModel.ftpServerRunning.collectAsStateWithLifecycle()
    val ftpIp by mainViewModel.ftpServerIpAddress.collectAsStateWithLifecycle()
    val ftpError by mainViewModel.ftpServerError.collectAsStateWithLifecycle()
    val backgroundRun by mainViewModel.backgroundRunEnabled.collectAsStateWithLifecycle()

    // 用 tick 让自检项在点击刷新后重新求值（电池优化等状态可能变化）
    var tick by remember { mutableIntStateOf(0) }
    // Builds a display string from the first discovered device only: a Chinese brand label, then
    // name and model if not blank, with duplicates removed by distinct. For example SONY,
    // "ILCE-7M4", "ILCE-7M4" gives "索尼 ILCE-7M4". With no device the result is "", which
    // brandUsbGuide treats as the generic checklist.
    val cameraModel = cameraDevices.firstOrNull()?.let {
        val brand = when (it.brand.name) {
            "SONY" -> "索尼"
            "CANON" -> "佳能"
            "NIKON" -> "尼康"
            "PANASONIC" -> "松下"
            "FUJIFILM" -> "富士"
            else -> ""
        }
        listOf(brand, it.name.takeIf(String::isNotBlank), it.model.takeIf(String::isNotBlank))
            .filterNotNull().distinct().joinToString(" ")
    }.orEmpty()

    // Permissions, battery optimisation and free space are read inside buildSelfCheckItems rather
    // than from flows, so tick is the only key that makes them re-evaluate; the other keys rebuild
    // the list whenever a collected flow value changes.
    val items = remember(
        tick, cameraConnected, cameraModel, usbMode, ftpEnabled, ftpRunning, ftpIp, ftpError, backgroundRun,
    ) {
        buildSelfCheckItems(
            context, cameraConnected, cameraModel, usbMode,
            ftpEnabled, ftpRunning, ftpIp, ftpError, backgroundRun,
        )
    }

    // FAIL outranks WARN in every header branch below: one FAIL shows the red error style even if
    // there are also warnings.
    val failCount = items.count { it.level == SelfCheckLevel.FAIL }
    val warnCount = items.count { it.level == SelfCheckLevel.WARN }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White)
                .padding(18.dp)
                .heightIn(max = 620.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                failCount > 0 -> Color(0xFFFEE2E2)
                                warnCount > 0 -> Color(0xFFFEF3C7)
                                else -> Color(0xFFDCFCE7)
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = when {
                            failCount > 0 -> Icons.Default.Error
                            warnCount > 0 -> Icons.Default.Info
                            else -> Icons.Default.CheckCircle
                        },
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = when {
                            failCount > 0 -> Color(0xFFDC2626)
                            warnCount > 0 -> Color(0xFFD97706)
                            else -> Color(0xFF16A34A)
                        },
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "相机连接前自检",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF111827),
                    )
                    // The same FAIL-first order as the icon, so the summary text and the colour
                    // never disagree.
                    Text(
                        if (failCount > 0) "发现 $failCount 项需要处理"
                        else if (warnCount > 0) "有 $warnCount 项建议检查"
                        else "检查通过，可以连接相机",
                        fontSize = 12.sp,
                        color = Color(0xFF6B7280),
                    )
                }
                // Changing tick only invalidates the remembered item list; no view model state is
                // reloaded.
                TextButton(onClick = { tick++ }) {
                    Text("刷新")
                }
            }

            Spacer(Modifier.height(10.dp))

            // weight with fill = false lets the list shrink to its content when short, and take
            // only the space left under the 620dp cap when long, so the header and buttons stay
            // visible while the list scrolls.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items.forEach { item ->
                    SelfCheckRow(item)
                }
            }

            Spacer(Modifier.height(10.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                val shape = RoundedCornerShape(10.dp)

                // Remembered against items and context so the same lambda is reused until the list
                // is rebuilt.
                val copy: () -> Unit = remember(items, context) {
                    {
                        val text = buildString {
                            appendLine("TORVOTRA 相机自检")
                            for (item in items) {
                                // The level is printed through the enum's default toString, giving
                                // lines such as "[WARN] 手机存储: …".
                                appendLine("[${item.level}] ${item.title}: ${item.detail}")
                            }
                        }
                        // Any failure to get the clipboard service or set the clip is swallowed,
                        // so the button does nothing visible in that case.
                        runCatching {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
                                as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("相机自检", text))
                        }
                        // Ends the block with Unit so the Result from runCatching is dropped.
                        Unit
                    }
                }
                OutlinedButton(
                    onClick = copy,
                    modifier = Modifier.weight(1f),
                    shape = shape,
                ) {
                    Text("复制结果")
                }
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6)),
                ) {
                    Text("完成")
                }
            }
        }
    }
}

/**
 * Draws one item as a tinted icon beside its title and detail, using the same green, amber and red
 * values as the dialog header for OK, WARN and FAIL.
 */
@Composable
private fun SelfCheckRow(item: SelfCheckItem) {
    val iconTint = when (item.level) {
        SelfCheckLevel.OK -> Color(0xFF16A34A)
        SelfCheckLevel.WARN -> Color(0xFFD97706)
        SelfCheckLevel.FAIL -> Color(0xFFDC2626)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF8FAFC))
            .padding(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = when (item.level) {
                SelfCheckLevel.OK -> Icons.Default.CheckCircle
                SelfCheckLevel.WARN -> Icons.Default.Info
                SelfCheckLevel.FAIL -> Icons.Default.Error
            },
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .padding(top = 1.dp),
            tint = iconTint,
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF111827),
            )
            Text(
                item.detail,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                color = Color(0xFF6B7280),
            )
        }
    }
}

/** 按品牌给出 USB 模式、存储卡、FTP-JPG 相关的排查建议；型号为空时给出通用连接清单。 */
private fun brandUsbGuide(cameraModel: String): String {
    // Matching is case-insensitive for the English names and also accepts the Chinese labels
    // produced in the dialog, so "索尼 ILCE-7M4" takes the Sony branch. Branches are tested top to
    // bottom, so a string containing two brand words gets the first one's text.
    val model = cameraModel.lowercase()
    return when {
        model.contains("sony") || model.contains("索尼") ->
            "Sony：USB 连接模式 →「电脑遥控(PC Remote)」；\n静态影像保存目的地 →「电脑+拍摄装置」；\n使用原厂数据线，改完拔插一次。"
        model.contains("canon") || model.contains("佳能") ->
            "Canon：USB 模式 →「PC 连接(PTP)」；\n关闭相机 Wi-Fi，避免与 USB 冲突；使用原厂数据线。"
        model.contains("nikon") || model.contains("尼康") ->
            "Nikon：USB 连接 →「MTP/PTP」；\n关闭自动关机；使用原厂数据线。"
        model.contains("fuji") || model.contains("富士") ->
            "Fujifilm：USB 连接 →「PC 连接(PTP)」；\n关闭自动关机；使用原厂数据线。"
        model.contains("panasonic") || model.contains("松下") ->
            "Panasonic：USB 连接 →「PC 连接」；\n关闭相机 Wi-Fi；使用原厂数据线。"
        model.contains("card") || model.contains("读卡器") ->
            "读卡器：确认卡已插好；读卡器只导入卡内已有照片，不支持遥控拍摄。"
        // Only reached when nothing above matched; a blank model cannot contain any keyword, so
        // this gives the generic checklist whenever no camera is identified.
        model.isBlank() ->
            "连接后请确认：\n" +
                "· 相机 USB 模式与 App 选择一致\n" +
                "· 存储卡已插入\n" +
                "· FTP 模式仅支持 JPG（不支持 RAW）\n" +
                "· 索尼需选「电脑遥控」并把保存目的地设为「电脑+拍摄装置」"
        else ->
            "已识别 $cameraModel：\n" +
                "请确认相机 USB 模式与 App 选择一致（PTP/PC Remote 或 MTP）；\n确认存储卡已插入；" +
                "FTP 模式仅支持 JPG。"
    }
}

/**
 * Appends items in a fixed order: connection, then either FTP or USB mode, the camera-side guide,
 * storage, one notification or battery item, and photo permission. The FTP branch adds two items,
 * the USB branch one. The backgroundRun argument is accepted but not read in this body.
 */
private fun buildSelfCheckItems(
    context: Context,
    cameraConnected: Boolean,
    cameraModel: String,
    usbMode: UsbConnectionMode,
    ftpEnabled: Boolean,
    ftpRunning: Boolean,
    ftpIp: String,
    ftpError: String?,
    backgroundRun: Boolean,
): List<SelfCheckItem> {
    val items = mutableListOf<SelfCheckItem>()

    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // A missing PowerManager counts as not ignoring battery optimisation, because the null-safe
    // call yields null and null == true is false.
    val ignoreBatteryOpt = powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true

    // Below API 33 notifications need no runtime grant, so the check counts as passed there.
    val notificationGranted = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED

    val mediaPermissionGranted = run {
        // API 33 and up use the per-media image permission; older versions fall back to the
        // general storage read permission.
        val perm = if (Build.VERSION.SDK_INT >= 33)
            android.Manifest.permission.READ_MEDIA_IMAGES
        else
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
    }

    // 【1】相机连接
    if (cameraConnected) {
        items.add(
            SelfCheckItem(
                "相机连接", SelfCheckLevel.OK,
                if (cameraModel.isNotBlank()) cameraModel else "已连接，型号识别中",
            ),
        )
    } else {
        items.add(
            SelfCheckItem(
                "相机连接", SelfCheckLevel.WARN,
                "还未检测到相机；请先连接 USB 数据线或在相机端打开 FTP",
            ),
        )
    }

    // 【2】USB / FTP 模式
    if (ftpEnabled) {
        if (ftpRunning) {
            if (ftpIp.isNotBlank() && ftpIp != "0.0.0.0") {
                items.add(
                    SelfCheckItem(
                        "FTP 服务", SelfCheckLevel.OK,
                        "已启动，相机填 $ftpIp:2223 / kl / 1234",
                    ),
                )
            } else {
                items.add(
                    SelfCheckItem(
                        "FTP 网络", SelfCheckLevel.FAIL,
                        "未获取到手机 IP。请打开手机热点，或让相机和手机连接同一 WiFi",
                    ),
                )
            }
        } else {
            // The view model's error text is shown when present; otherwise a default hint about
            // restarting FTP or a busy port is used.
            items.add(
                SelfCheckItem(
                    "FTP 服务", SelfCheckLevel.FAIL,
                    "FTP 服务未启动。${ftpError ?: "请关闭重新开启 FTP，或检查端口占用"}",
                ),
            )
        }
        // ftpError is smart-cast to non-null after the null check. "425" matches the FTP reply
        // code for a data connection that could not be opened, which is why it selects the
        // AP-isolation hint.
        val hasApIsolationHint = ftpError != null &&
            (ftpError.contains("425") || ftpError.contains("数据连接"))
        // Added whenever FTP is enabled, always at WARN; only the detail text depends on the error
        // hint.
        items.add(
            SelfCheckItem(
                "网络隔离（AP 隔离）",
                SelfCheckLevel.WARN,
                if (hasApIsolationHint) {
                    "相机数据连接失败：优先用手机热点，或关闭路由器 AP 隔离"
                } else {
                    "相机和手机若都连第三方路由器，请确认路由器未开启 AP 隔离"
                },
            ),
        )
    } else {
        // The when covers every UsbConnectionMode value, so it needs no else branch and always
        // yields one item.
        val modeStr = when (usbMode) {
            UsbConnectionMode.OFF -> SelfCheckItem(
                "USB 模式", SelfCheckLevel.WARN,
                "未开启 USB 相机连接；需要 USB 请先打开「遥控拍摄」或「MTP 模式」",
            )
            UsbConnectionMode.REMOTE_SHOOT -> SelfCheckItem(
                "USB 模式", SelfCheckLevel.OK,
                "遥控拍摄已开启；相机端请设为 PC Remote/PTP，确认后拔插数据线",
            )
            UsbConnectionMode.MTP -> SelfCheckItem(
                "USB 模式", SelfCheckLevel.OK,
                "MTP 模式已开启；相机端请设为 MTP，只能导入卡内已有照片",
            )
        }
        items.add(modeStr)
    }

    // 【3】按品牌给出 USB 模式 / 存储卡 / FTP-JPG 的排查指引
    items.add(
        SelfCheckItem(
            "相机端设置 / 推荐配置",
            SelfCheckLevel.WARN,
            brandUsbGuide(cameraModel),
        ),
    )

    // 【4】存储空间
    val freeBytes = try {
        // Falls back to internal storage when external app storage is not available.
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        StatFs(dir.absolutePath).availableBytes
    } catch (e: Throwable) {
        // Any failure reading free space becomes 0 bytes, which takes the FAIL branch and reports
        // 0MB.
        0L
    }
    // Integer division truncates: 600,000,000 bytes gives 572MB.
    val freeMB = freeBytes / 1024 / 1024
    // The threshold is 500 MiB, 524,288,000 bytes; exactly that amount still counts as FAIL
    // because the test is strictly greater.
    if (freeBytes > 500 * 1024 * 1024) {
        items.add(
            SelfCheckItem(
                "手机存储", SelfCheckLevel.OK,
                "可用 ${freeMB}MB；相机存储卡也请在相机端确认",
            ),
        )
    } else {
        items.add(
            SelfCheckItem(
                "手机存储", SelfCheckLevel.FAIL,
                "可用空间仅 ${freeMB}MB，请先清理手机空间",
            ),
        )
    }

    // 【5】通知权限 / 电池优化
    if (!notificationGranted) {
        items.add(
            SelfCheckItem(
                "通知权限", SelfCheckLevel.WARN,
                "未授权通知，锁屏上传时可能看不到前台服务通知",
            ),
        )
    } else if (!ignoreBatteryOpt) {
        items.add(
            SelfCheckItem(
                "电池优化", SelfCheckLevel.WARN,
                "未忽略电池优化，小米/红米等机型锁屏后可能冻结上传；请在设置中允许后台运行",
            ),
        )
    } else {
        items.add(
            SelfCheckItem("后台保活", SelfCheckLevel.OK, "通知与电池优化已配置，锁屏上传具备基础条件"),
        )
    }

    // 【6】媒体权限
    if (mediaPermissionGranted) {
        items.add(SelfCheckItem("照片权限", SelfCheckLevel.OK, "已允许读取本机照片"))
    } else {
        items.add(
            SelfCheckItem(
                "照片权限", SelfCheckLevel.WARN,
                "未允许读取照片；从手机导入照片会被系统拦截",
            ),
        )
    }

    // The list is mutable inside but returned as a read-only List, and the dialog only reads it.
    return items
}
