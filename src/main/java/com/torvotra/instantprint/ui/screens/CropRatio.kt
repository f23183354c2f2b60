/*
 * Lists crop aspect-ratio choices, each with a display label and a width-to-height value.
 */
package com.torvotra.instantprint.ui.screens

internal enum class CropRatio(val label: String, val widthHeight: Float?) {
    /**
     * ORIGINAL and FREE carry no fixed ratio, so their widthHeight is null.
     */
    ORIGINAL("原始", null), FREE("自由", null),
    R1_1("1:1", 1f), R4_3("4:3", 4f / 3f), R3_4("3:4", 3f / 4f),
    R4_5("4:5", 4f / 5f), R5_4("5:4", 5f / 4f),
    R3_2("3:2", 3f / 2f), R2_3("2:3", 2f / 3f),
    R16_9("16:9", 16f / 9f), R9_16("9:16", 9f / 16f),
    R5_7("5:7", 5f / 7f), R7_5("7:5", 7f / 5f)
}
