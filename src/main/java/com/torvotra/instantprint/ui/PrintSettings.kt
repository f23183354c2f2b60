/*
 * Immutable value holding print settings with their available choices, the current project, PC
 * status and a printed count.
 */
package com.torvotra.instantprint.ui

/**
 * Every field has a default, so PrintSettings() is an empty state whose method is "nativePanel".
 */
data class PrintSettings(
    val printMethod: String = "nativePanel",
    val printMethods: List<PrintMethodOption> = emptyList(),
    val paperSize: String = "",
    val paperSizes: List<String> = emptyList(),
    val templates: List<PrintTemplateOption> = emptyList(),
    val templateSlots: Map<String, String> = emptyMap(),
    val currentProject: ProjectAlbumInfo? = null,
    val pcStatus: PcPrintStatus? = null,
    val printers: PcPrinterInfo? = null,
    val totalPrinted: Int = 0,
)
