package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.model.LogType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** 从电脑端同步打印模式（true = 安静打印，false = 面板打印）。 */
suspend fun MainViewModel.syncPrintModeFromServer() {
    try {
        val serverMode = printRepository.getPrintMode()
        // Null means the server gave no mode. Writing and logging only on an actual change avoids
        // repeated log lines.
        if (serverMode != null && serverMode != _printMode.value) {
            _printMode.value = serverMode
            addLog(
                "已从电脑端同步打印模式: " + if (serverMode) "安静打印" else "面板打印",
                LogType.INFO,
            )
        }
    } catch (e: CancellationException) {
        // Rethrow cancellation so the generic Exception catch below does not swallow it and keep a
        // cancelled coroutine running.
        throw e
    } catch (e: Exception) {
        // 同步失败时静默忽略，保持本地模式
    }
}

// 兼容可能的空格差异（比较前去空白）
private fun String.looseEquals(other: String): Boolean =
    this.replace(Regex("\\s+"), "").equals(other.replace(Regex("\\s+"), ""))
/** 把电脑端返回的原始 Map 解析成强类型 PrintSettings。 */
private fun parsePrintSettings(map: Map<String, Any>?): PrintSettings? {
    // A null map yields null, which the caller logs as a read failure.
    if (map == null) return null
    val methods = mutableListOf<PrintMethodOption>()
    (map["printMethods"] as? List<*>)?.forEach { item ->
        val m = item as? Map<String, Any?>
        val key  = m?.get("key") as? String
        val label = m?.get("label") as? String
        // Entries lacking either key or label are dropped.
        if (key != null && label != null) methods.add(PrintMethodOption(key, label))
    }
    val sizes = (map["paperSizes"] as? List<*>)?.filterIsInstance<String>().orEmpty()
    val templates = mutableListOf<PrintTemplateOption>()
    (map["templates"] as? List<*>)?.forEach { item ->
        val t = item as? Map<String, Any?>
        val key = t?.get("key") as? String
        if (key != null) {
            templates.add(
                PrintTemplateOption(
                    key = key,
                    name = t["name"] as? String ?: "",
                    orientation = t["orientation"] as? String ?: key,
                    widthMM = (t["widthMM"] as? Number)?.toDouble() ?: 0.0,
                    heightMM = (t["heightMM"] as? Number)?.toDouble() ?: 0.0,
                    selected = t["selected"] as? Boolean ?: false,
                    thumb = t["thumb"] as? String ?: "",
                    id = t["id"] as? String ?: "",
                    appliedAs = t["appliedAs"] as? String ?: "",
                )
            )
        }
    }
    val proj = map["currentProject"] as? Map<String, Any?>
    val project = proj?.let {
        ProjectAlbumInfo(
            name = it["name"] as? String ?: "",
            albumId = (it["albumId"] as? Number)?.toInt() ?: 0,
            albumName = it["albumName"] as? String ?: "",
            isGeneralProject = it["isGeneralProject"] as? Boolean ?: false,
        )
    }
    val slots = mutableMapOf<String, String>()
    (map["templateSlots"] as? Map<*, *>)?.forEach { (k, v) ->
        if (k is String) slots[k] = v as? String ?: ""
    }
    val pc = map["printers"] as? Map<String, Any?>
    val printers = pc?.let {
        PcPrinterInfo(
            selected = (it["selected"] as? List<*>)?.filterIsInstance<String>().orEmpty(),
            fallback = (it["fallback"] as? List<*>)?.filterIsInstance<String>().orEmpty(),
            pending = it["pending"] as? Boolean ?: false,
            defaultPrinter = it["default"] as? String ?: "",
        )
    }
    // 当前纸张排在列表首位；列表里没有时补到最前
    val currentSize = map["paperSize"] as? String ?: ""
    val finalSizes = if (currentSize.isNotBlank()) {
        val match = sizes.firstOrNull { it.looseEquals(currentSize) }
        // Example: sizes ["A4", "A 5"] and current "A5" give ["A 5", "A4"]; current "B5" gives
        // ["B5", "A4", "A 5"].
        if (match != null) listOf(match) + sizes.filter { it != match } else listOf(currentSize) + sizes
    } else sizes
    // 模板排序：both(纵横皆用) > landscape > portrait > 其他
    val sortedTemplates = templates.sortedBy { t -> when (t.appliedAs) { "both" -> 0; "landscape" -> 1; "portrait" -> 2; else -> 3 } }
    return PrintSettings(
        printMethod = map["printMethod"] as? String ?: "nativePanel",
        printMethods = methods,
        paperSize = map["paperSize"] as? String ?: "",
        paperSizes = finalSizes,
        templates = sortedTemplates,
        templateSlots = slots,
        currentProject = project,
        printers = printers,
        totalPrinted = (proj?.get("totalPrinted") as? Number)?.toInt()
            ?: (map["totalPrinted"] as? Number)?.toInt()
            ?: 0,
    )
}

/** 已连接时在后台拉一遍 PC 端打印设置。 */
fun MainViewModel.refreshPrintSettings() {
    if (!_connectionState.value.isConnected || _printSettingsSyncing.value) return
    viewModelScope.launch {
        _printSettingsSyncing.value = true
        try {
            val raw = printRepository.getPrintSettings()
            val settings = parsePrintSettings(raw)
            if (settings != null) {
                _printSettings.value = settings
            } else {
                addLog("读取电脑端打印设置失败", LogType.WARNING)
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Cancellation must propagate; only other failures are logged.
            throw e
        } catch (e: Exception) {
            addLog("读取打印设置异常: ${e.message}", LogType.ERROR)
        } finally {
            // Reset in finally so a failed or cancelled fetch does not leave the flag set and
            // block every later refresh.
            _printSettingsSyncing.value = false
        }
    }
}
