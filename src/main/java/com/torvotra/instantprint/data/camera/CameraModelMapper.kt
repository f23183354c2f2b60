/*
 * Turns raw camera model strings into short display names. toCommonModel normalizes the model and
 * looks it up in a per-brand table, and falls back to string rules that strip brand prefixes.
 * formatDisplayName puts the brand's Chinese label in front of that result.
 * resolveCanonDisplayName can name Canon devices from their USB product ID when the product name
 * is only a placeholder. The only state is immutable lookup tables, so the calls need no set
 * order.
 */
package com.torvotra.instantprint.data.camera

object CameraModelMapper {

    /**
     * The when has no else, so every new CameraBrand value needs a label here; PENTAX, OLYMPUS and
     * UNKNOWN all get the generic camera label.
     */
    fun cameraBrandChinese(brand: CameraBrand): String {
        return when (brand) {
            CameraBrand.NIKON -> "尼康"
            CameraBrand.SONY -> "索尼"
            CameraBrand.CANON -> "佳能"
            CameraBrand.FUJIFILM -> "富士"
            CameraBrand.PANASONIC -> "松下"
            CameraBrand.PENTAX -> "相机"
            CameraBrand.OLYMPUS -> "相机"
            CameraBrand.RICOH -> "理光"
            CameraBrand.CARD_READER -> "读卡器"
            CameraBrand.UNKNOWN -> "相机"
        }
    }

    /**
     * Keys are in the form normalize produces (trimmed, upper-cased, spaces removed) and only
     * match exactly, so "ilce-7m4" becomes ILCE-7M4 and gives A7M4, while ILCE-7 never matches
     * ILCE-7M4.
     */
    private val SONY_MAP = mapOf(
        "ILCE-1" to "A1", "ILCE-1M2" to "A1M2",
        "ILCE-9M3" to "A9M3", "ILCE-9" to "A9",
        "ILCE-7M5" to "A7M5", "ILCE-7M4" to "A7M4",
        "ILCE-7M3" to "A7M3", "ILCE-7M2" to "A7M2", "ILCE-7" to "A7",
        "ILCE-7RM5" to "A7R5", "ILCE-7RM4" to "A7R4",
        "ILCE-7RM3" to "A7R3", "ILCE-7R" to "A7R",
        "ILCE-7SM3" to "A7S3", "ILCE-7SM2" to "A7S2", "ILCE-7S" to "A7S",
        "ILCE-7CM2" to "A7CM2", "ILCE-7CR" to "A7CR", "ILCE-7C" to "A7C",
        "ILCE-6700" to "A6700", "ILCE-6600" to "A6600",
        "ILCE-6500" to "A6500", "ILCE-6400" to "A6400",
        "ILCE-6300" to "A6300", "ILCE-6100" to "A6100",
        "ILCE-6000" to "A6000", "ILCE-5100" to "A5100",
        "ILCE-5000" to "A5000", "ILCE-3000" to "A3000",
        "ILCA-99M2" to "A99M2", "ILCA-77M2" to "A77M2",
        "ILCA-68" to "A68", "ILCA-58" to "A58",
        "DSC-RX100M7" to "RX100M7", "DSC-RX100M6" to "RX100M6",
        "DSC-RX100M5" to "RX100M5", "DSC-RX100" to "RX100",
        "DSC-RX10M4" to "RX10M4", "DSC-RX10" to "RX10",
        "DSC-RX1RM2" to "RX1RM2", "DSC-RX1R" to "RX1R",
        "DSC-HX99" to "HX99",
        "ZV-E1" to "ZV-E1", "ZV-E10II" to "ZV-E10 II",
        "ZV-E10" to "ZV-E10", "ZV-1M2" to "ZV-1 II",
        "ZV-1" to "ZV-1", "ZV-1F" to "ZV-1F"
    )

    /**
     * Nikon keys keep the brand word, so "Nikon Z 6III" normalizes to NIKONZ6III and maps to
     * Z6III.
     */
    private val NIKON_MAP = mapOf(
        "NIKONZ9" to "Z9",
        "NIKONZ8" to "Z8", "NIKONZ7" to "Z7", "NIKONZ7II" to "Z7II",
        "NIKONZ6" to "Z6", "NIKONZ6II" to "Z6II", "NIKONZ6III" to "Z6III",
        "NIKONZ5" to "Z5", "NIKONZF" to "Zf", "NIKONZFC" to "Zfc",
        "NIKONZ30" to "Z30", "NIKONZ50" to "Z50", "NIKONZ50II" to "Z50II",
        "NIKOND6" to "D6", "NIKOND5" to "D5",
        "NIKOND850" to "D850", "NIKOND810" to "D810",
        "NIKOND780" to "D780", "NIKOND750" to "D750",
        "NIKOND500" to "D500", "NIKOND7500" to "D7500",
        "NIKOND7200" to "D7200", "NIKOND5600" to "D5600",
        "NIKOND3500" to "D3500"
    )

    private val CANON_MAP = mapOf(
        "CANONEOSR1" to "EOS R1",
        "CANONEOSR3" to "EOS R3", "CANONEOSR5" to "EOS R5",
        "CANONEOSR5MARKII" to "EOS R5 Mark II", "CANONEOSR6" to "EOS R6",
        "CANONEOSR6MARKII" to "EOS R6 Mark II", "CANONEOSR7" to "EOS R7",
        "CANONEOSR8" to "EOS R8", "CANONEOSR10" to "EOS R10",
        "CANONEOSR50" to "EOS R50", "CANONEOSR100" to "EOS R100",
        "CANONEOSR" to "EOS R", "CANONEOSRP" to "EOS RP",
        "CANONEOSM50" to "EOS M50", "CANONEOSM6MARKII" to "EOS M6 Mark II",
        "CANONEOSM200" to "EOS M200",
        "CANONEOS5DMARKIV" to "EOS 5D Mark IV",
        "CANONEOS5DMARKIII" to "EOS 5D Mark III",
        "CANONEOS6DMARKII" to "EOS 6D Mark II",
        "CANONEOS6D" to "EOS 6D",
        "CANONEOS90D" to "EOS 90D", "CANONEOS80D" to "EOS 80D",
        "CANONEOS77D" to "EOS 77D", "CANONEOS850D" to "EOS 850D",
        "CANONEOS200D" to "EOS 200D"
    )

    private val FUJIFILM_MAP = mapOf(
        "FUJIFILMXT5" to "X-T5", "FUJIFILMXT50" to "X-T50",
        "FUJIFILMXT4" to "X-T4", "FUJIFILMXT3" to "X-T3",
        "FUJIFILMXT30" to "X-T30", "FUJIFILMXT30II" to "X-T30 II",
        "FUJIFILMXT200" to "X-T200", "FUJIFILMXT100" to "X-T100",
        "FUJIFILMXT2" to "X-T2",
        "FUJIFILMXH2" to "X-H2", "FUJIFILMXH2S" to "X-H2S",
        "FUJIFILMXH1" to "X-H1",
        "FUJIFILMXS20" to "X-S20", "FUJIFILMXS10" to "X-S10",
        "FUJIFILMXE4" to "X-E4", "FUJIFILMXE3" to "X-E3",
        "FUJIFILMXPRO3" to "X-Pro3", "FUJIFILMXPRO2" to "X-Pro2",
        "FUJIFILMXA7" to "X-A7",
        "FUJIFILMX100VI" to "X100VI", "FUJIFILMX100V" to "X100V",
        "FUJIFILMX100F" to "X100F",
        "FUJIFILMGFX100SII" to "GFX 100S II",
        "FUJIFILMGFX100II" to "GFX 100 II",
        "FUJIFILMGFX100" to "GFX 100",
        "FUJIFILMGFX50SII" to "GFX 50S II",
        "FUJIFILMGFX50S" to "GFX 50S", "FUJIFILMGFX50R" to "GFX 50R"
    )

    /**
     * normalize keeps hyphens, so these hyphen-free keys match input such as "LUMIX DC GH6"; a
     * hyphenated name like "DC-GH6" goes to the fallback rules instead.
     */
    private val PANASONIC_MAP = mapOf(
        "LUMIXDCGH6" to "GH6", "LUMIXDCGH5S" to "GH5S",
        "LUMIXDCGH5" to "GH5", "LUMIXDCGH5II" to "GH5 II",
        "LUMIXDCGH4" to "GH4",
        "LUMIXDCG9" to "G9", "LUMIXDCG9M2" to "G9 II",
        "LUMIXDCG95" to "G95", "LUMIXDCG100" to "G100",
        "LUMIXDCGX9" to "GX9",
        "LUMIXDCS1" to "S1", "LUMIXDCS1R" to "S1R", "LUMIXDCS1H" to "S1H",
        "LUMIXDCS5" to "S5", "LUMIXDCS5II" to "S5 II",
        "LUMIXDCS5IIX" to "S5 IIX", "LUMIXDCS9" to "S9",
        "LUMIXDCFZ1000II" to "FZ1000 II", "LUMIXDCFZ1000" to "FZ1000",
        "LUMIXDCLX100II" to "LX100 II",
        "DMCGH4" to "GH4", "DMCG7" to "G7", "DMCG85" to "G85",
        "DMCGX85" to "GX85", "DMCFZ300" to "FZ300"
    )

    /**
     * 佳能产品 ID 到型号的对照表，用于产品名仅为厂商占位名（如 "Canon Digital Camera"）时补全型号。
     */
    private val CANON_PID_MODEL = mapOf(
        13074 to "EOS R100"
    )

    /**
     * Used only for the table lookup; the fallback rules in toCommonModel work on the raw model.
     */
    private fun normalize(model: String): String {
        return model.trim().uppercase().replace(" ", "")
    }

    fun toCommonModel(brand: CameraBrand, model: String): String {
        // Blank and "Unknown" models come back unchanged, so formatDisplayName can spot them and
        // show only the brand.
        if (model.isBlank() || model.equals("Unknown", ignoreCase = true)) return model

        val normalized = normalize(model)

        // Brands without a table, such as RICOH or CARD_READER, get null here and go straight to
        // the fallback rules.
        val mapped: String? = when (brand) {
            CameraBrand.NIKON -> NIKON_MAP[normalized]
            CameraBrand.SONY -> SONY_MAP[normalized]
            CameraBrand.CANON -> CANON_MAP[normalized]
            CameraBrand.FUJIFILM -> FUJIFILM_MAP[normalized]
            CameraBrand.PANASONIC -> PANASONIC_MAP[normalized]
            else -> null
        }

        if (mapped != null) return mapped

        return when (brand) {
            // Drops the first NIKON word, then all spaces: "Nikon Z 9 II" becomes "Z 9 II", then
            // "Z9II".
            CameraBrand.NIKON -> model.replaceFirst("NIKON ", "", ignoreCase = true)
                .replaceFirst("NIKON", "", ignoreCase = true)
                .replace(" ", "")

            // An unmapped Sony body gets A in place of its ILCE- or ILCA- prefix, so ILCE-7CM3
            // becomes A7CM3; DSC- compacts just lose the prefix.
            CameraBrand.SONY -> when {
                model.startsWith("ILCE-", ignoreCase = true) ->
                    "A" + model.removePrefix("ILCE-")
                model.startsWith("ILCA-", ignoreCase = true) ->
                    "A" + model.removePrefix("ILCA-")
                model.startsWith("DSC-", ignoreCase = true) ->
                    model.removePrefix("DSC-")
                else -> model
            }

            CameraBrand.CANON -> model.replaceFirst("Canon ", "", ignoreCase = true)

            CameraBrand.FUJIFILM -> model.replaceFirst("FUJIFILM ", "", ignoreCase = true)

            // Removes the brand, LUMIX and then DC- or DMC-, and the last two match
            // case-sensitively: "Panasonic DC-GH7" becomes "DC-GH7", then "GH7".
            CameraBrand.PANASONIC -> model
                .replaceFirst("Panasonic ", "", ignoreCase = true)
                .replaceFirst("LUMIX ", "", ignoreCase = true)
                .replaceFirst("DC-", "", ignoreCase = false)
                .replaceFirst("DMC-", "", ignoreCase = false)

            else -> model
        }
    }

    /**
     * For (SONY, "ILCE-7M4") the result is the Sony label with A7M4 right after it and no
     * separator.
     */
    fun formatDisplayName(brand: CameraBrand, model: String): String {
        val chineseBrand = cameraBrandChinese(brand)
        val commonModel = toCommonModel(brand, model)
        return if (commonModel.isBlank() || commonModel.equals("Unknown", ignoreCase = true)) {
            chineseBrand
        } else {
            "$chineseBrand$commonModel"
        }
    }

    /**
     * 根据佳能产品 ID 查询已知型号。
     *
     * @param pid USB 设备描述符中的 idProduct
     * @return 已收录的型号，未收录返回 null
     */
    fun canonModelForPid(pid: Int): String? = CANON_PID_MODEL[pid]

    /**
     * 解析佳能显示名：产品名为占位名或不含 "EOS" 时优先使用 PID 表中的型号，
     * 否则使用非空的产品名，都没有时返回 "Canon 相机"。
     */
    fun resolveCanonDisplayName(
        brand: CameraBrand,
        productName: String?,
        pid: Int
    ): String {
        // Non-Canon devices get the product name as given, blank included, or "USB Camera" when it
        // is null.
        if (brand != CameraBrand.CANON) return productName ?: "USB Camera"

        // True only for a name that looks real: not null, not blank, not a generic Canon
        // placeholder (matched ignoring case) and not exactly "(unknown)".
        val announced = productName != null
                && productName.isNotBlank()
                && !productName.contains("Canon Digital Camera", ignoreCase = true)
                && !productName.contains("CANON Camera", ignoreCase = true)
                && productName != "(unknown)"

        val pidModel = canonModelForPid(pid)
        return when {
            // The PID model wins unless the announced name contains EOS. PID 13074 with "Canon
            // Digital Camera" gives EOS R100, while "Canon EOS R100" keeps the product name. The
            // !! is reached only when announced is true, and announced already required a non-null
            // name.
            pidModel != null && !(announced && productName!!.contains("EOS", ignoreCase = true)) -> pidModel

            // 其余情况：产品名非空则原样使用，否则兜底
            else -> if (!productName.isNullOrBlank()) productName else "Canon 相机"
        }
    }
}
