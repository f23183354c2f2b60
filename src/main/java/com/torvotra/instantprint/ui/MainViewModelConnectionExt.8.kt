package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.model.LogType
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private const val PRINT_METHOD_ACK_TIMEOUT_MS = 5_000L

/**
 * 切换打印方式：先乐观更新本地，再等待电脑端回执（5 秒超时），校验回执的 requestId、
 * ack.applied 是否等于期望方式（dyeSub 期望电脑端生效为 nativeSilent）以及 accepted，
 * 确认后用响应里的电脑端真实设置更新本地，否则还原为原来方式。
 */
fun MainViewModel.setPrintMethod(methodKey: String) {
    // 判断条件：未连接或上一次切换还没结束时不发起新请求。
    if (!_connectionState.value.isConnected || _printSettingsSyncing.value) return

    // dyeSub 时电脑端会 fallback 到 nativeSilent，按预期一致算达成。
    val expected = if (methodKey == "dyeSub") "nativeSilent" else methodKey
    // Captured before the optimistic update so it can be restored. If it is null there is nothing
    // to restore.
    val before = _printSettings.value?.printMethod
    // 乐观更新本地状态，未获电脑端确认时再还原。
    _printSettings.value = _printSettings.value?.copy(printMethod = methodKey)

    // 方法的功能：设置打印方式（等待电脑端 ack 确认，未确认则还原）。
    // 对外参数：methodKey — 打印方式 key
    // 对外返回值：无
    viewModelScope.launch {
        // 判断条件：进入切换流程，锁按钮。
        _printSettingsSyncing.value = true
        // The ack must echo this id, so a late ack from an earlier switch cannot confirm this one.
        // The id is the first 8 characters of a UUID, for example "3f2a9c1b".
        val requestId = UUID.randomUUID().toString().substring(0, 8)
        try {
            // 第一步：发送打印方式请求，带 requestId；5 秒内拿不到回执则视为无响应。
            val result = withTimeoutOrNull(PRINT_METHOD_ACK_TIMEOUT_MS) {
                printRepository.setPrintMethod(methodKey, requestId)
            }
            val parsed = result?.let { parsePrintSettings(it) }
            val ack = (result?.get("ack") as? Map<*, *>)
            val ackReqId = ack?.get("requestId") as? String
            val applied = ack?.get("applied") as? String
            val accepted = ack?.get("accepted") as? Boolean

            // 判断条件：必须同时满足 ①有回执 ②回执 requestId 匹配 ③applied 等于期望方式 ④accepted=true
            //          才视为电脑端确认。
            val confirmed = parsed != null &&
                ackReqId == requestId &&
                applied == expected &&
                accepted == true

            if (confirmed) {
                // 方法的功能：电脑端已确认生效，用响应更新本地 printSettings。
                _printSettings.value = parsed
                // For dyeSub this looks up the label of nativeSilent. It falls back to the raw key
                // when no label is found.
                val label = parsed.printMethods?.firstOrNull { it.key == expected }?.label ?: methodKey
                addLog("打印方式已切换为「$label」（电脑端已确认 req=$requestId）", LogType.SUCCESS)
            } else {
                // 未接受 / 未回执 / applied 不匹配：还原为原来方式，报超时或拒绝。
                if (before != null) _printSettings.value = _printSettings.value?.copy(printMethod = before)
                // The order picks the first check that failed. Falling through to else means the
                // ack matched but accepted was not true.
                val reason = when {
                    result == null -> "电脑端无响应（5 秒超时）"
                    parsed == null -> "电脑端返回异常"
                    ackReqId != requestId -> "回执号不匹配（$ackReqId）"
                    applied != expected -> "电脑端实际生效为 $applied"
                    else -> "电脑端未接受"
                }
                addLog("切换打印方式未获电脑端确认：$reason，已还原为原来方式", LogType.ERROR)
                _toastMessage.value = "切换未生效：$reason"
            }
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine can stop when viewModelScope is cancelled.
            // withTimeoutOrNull returns null on timeout instead of throwing, so a timeout never
            // reaches this catch.
            if (e is CancellationException) throw e
            addLog("切换打印方式异常: ${e.message}", LogType.ERROR)
            if (before != null) _printSettings.value = _printSettings.value?.copy(printMethod = before)
        } finally {
            // Runs on every path, including cancellation, so the buttons never stay locked.
            _printSettingsSyncing.value = false
        }
    }
}

/**
 * 切换打印纸张：先乐观更新本地，再以电脑端返回的 printSettings 覆盖。
 */
fun MainViewModel.setPaperSize(size: String) {
    // 判断条件：未连接 / 上一次切换未结束 / 尺寸非法时不发起新请求。
    if (!_connectionState.value.isConnected || _printSettingsSyncing.value) return
    if (size.isBlank()) return

    // 乐观更新本地状态，后续按电脑端响应覆盖。
    _printSettings.value = _printSettings.value?.copy(paperSize = size)

    // 方法的功能：设置打印纸张。
    // 对外参数：size — 尺寸 code
    // 对外返回值：无
    viewModelScope.launch {
        _printSettingsSyncing.value = true
        try {
            val result = printRepository.setPrintSettings(paperSize = size)
            val parsed = parsePrintSettings(result)
            // 电脑端返回可解析的 printSettings 即视为已确认；否则提示失败。
            if (parsed != null) {
                // Replaces the whole settings object with what the computer returned, not just
                // paperSize.
                _printSettings.value = parsed
                addLog("打印纸张已切换为「$size」", LogType.SUCCESS)
            } else {
                addLog("切换纸张失败，请检查连接", LogType.ERROR)
                _toastMessage.value = "切换纸张失败，请检查连接"
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            addLog("切换纸张异常: ${e.message}", LogType.ERROR)
        } finally {
            _printSettingsSyncing.value = false
        }
    }
}
