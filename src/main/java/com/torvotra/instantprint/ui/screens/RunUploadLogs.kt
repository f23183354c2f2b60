/*
 * Runs the debug-log upload on the IO dispatcher, then back on the caller's context clears the
 * uploading flag, closes the confirm dialog and stores a result message.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runUploadLogs(
    context: Context,
    viewModel: MainViewModel,
    isUploadingLog: MutableState<Boolean>,
    showUploadLogConfirm: MutableState<Boolean>,
    uploadLogResult: MutableState<String>
) {
    val ok = withContext(Dispatchers.IO) {
        uploadDebugLog(context, viewModel)
    }
    isUploadingLog.value = false
    showUploadLogConfirm.value = false
    // Success tells the user to wait for support to get in touch; failure asks them to log in and
    // retry.
    uploadLogResult.value = if (ok) "日志已发送，请稍等技术支持联系" else "上传失败，请先登录账号后再试"
}
