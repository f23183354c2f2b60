package com.torvotra.instantprint.data.camera

/**
 * 「只读取 JPEG，其它格式一律显示错误但不传输数据」策略。
 *
 * 遇到 HEIF、RAW 或视频格式时，软件只记录错误并给出原因，**不读取对象数据**。
 *
 * 这里做成无 Android 依赖的纯 Kotlin 对象，判定逻辑集中在 [decide]。
 *
 * 判定优先级（[decide]）：
 * 1. 格式码 0x0 ⇒ [Verdict.SKIP_NOT_JPEG]，不看 filename/head。
 * 2. HEIF 格式码（[FORMAT_HEIF] 0xB110）⇒ [Verdict.SKIP_HEIF]。
 * 3. 格式码落在 RAW 区间（0xB100–0xB200），或 RAW 扩展名 ⇒ [Verdict.SKIP_RAW]。
 * 4. 格式码落在视频区间（0xB980–0xBA00）⇒ [Verdict.SKIP_VIDEO]。
 * 5. 其余情况：
 *    - 格式就是 JPEG（0x3801）或扩展名 `.jpg`/`.jpeg` ⇒ [Verdict.READ_JPEG]；
 *    - 格式码为 TIFF/EP（0x3802）⇒ [Verdict.SKIP_NOT_JPEG]；
 *    - 文件头前三字节是 JPEG SOI 标记 `FF D8 FF` ⇒ [Verdict.READ_NONSTANDARD_BUT_JPEG]（"按截图读取"）；
 *    - 其它都跳过 ⇒ [Verdict.SKIP_NOT_JPEG]。
 */
object JpegOnlyPolicy {

    /** 判定结论。 */
    enum class Verdict {
        /** 读取这个 JPEG 对象。 */
        READ_JPEG,

        /** 格式码不是 JPEG，但文件头是 JPEG SOI(`FF D8 FF`)，按截图读取。 */
        READ_NONSTANDARD_BUT_JPEG,

        /** RAW 格式，跳过不读取。 */
        SKIP_RAW,

        /** 视频格式，跳过不读取。 */
        SKIP_VIDEO,

        /** HEIC/HEIF 格式，跳过不读取。 */
        SKIP_HEIF,

        /** 非上述任一格式，也没有被识别为 JPEG 的数据。按"只读取 JPEG"为原则跳过不转发。 */
        SKIP_NOT_JPEG,
    }

    /** 只读 JPEG 判定友好的布尔结论（便于 `when`/`if` 消费方只关心"要不要读"时用）。 */
    fun shouldRead(v: Verdict): Boolean =
        v == Verdict.READ_JPEG || v == Verdict.READ_NONSTANDARD_BUT_JPEG

    /** 扩展名判定：取最后一个 `.` 之后的部分（大写）。没有扩展名返回 null。 */
    fun extensionOf(filename: String?): String? {
        // A null, empty or whitespace-only name has no extension, so only the format code and file
        // head can decide.
        if (filename.isNullOrBlank()) return null
        val dot = filename.lastIndexOf('.')
        // No dot, or a trailing dot as in "photo.", yields null. A leading dot still counts, so
        // ".jpg" gives "JPG" and "a.tar.gz" gives "GZ".
        if (dot < 0 || dot == filename.length - 1) return null
        // Upper-casing lets "img.jpg" and "IMG.JPG" both match the upper-case extension sets.
        return filename.substring(dot + 1).uppercase()
    }

    /** RAW 扩展名。 */
    private val RAW_EXTENSIONS = setOf(
        "ARW", "SR2", "SRF", "DNG", "RAW", "NEF", "NRW", "CR2", "CR3", "RAF", "ORF", "RW2", "PEF",
    )

    /** JPEG 扩展名。 */
    private val JPEG_EXTENSIONS = setOf("JPG", "JPEG")

    /** MTP RAW 格式类别范围（含起点，不含终点）。 */
    const val RAW_RANGE_START = 0xB100
    /**
     * The end is exclusive, so 0xB200 itself is not RAW.
     */
    const val RAW_RANGE_END = 0xB200

    /** MTP 视频格式类别范围（含起点，不含终点）。 */
    const val VIDEO_RANGE_START = 0xB980
    /**
     * The end is exclusive, so 0xBA00 itself is not video.
     */
    const val VIDEO_RANGE_END = 0xBA00

    /** JPEG（Exif）静态格式码。 */
    const val FORMAT_JPEG = 0x3801
    /** HEIF 格式码。 */
    const val FORMAT_HEIF = 0xB110
    /** TIFF/EP 格式码，不是 JPEG，按非 JPEG 跳过。 */
    private const val FORMAT_TIFF_EP = 0x3802

    /** JPEG SOI 标记的前三字节。 */
    private const val JPEG_SIGNATURE_1 = 0xFF
    private const val JPEG_SIGNATURE_2 = 0xD8
    private const val JPEG_SIGNATURE_3 = 0xFF

    /** 文件头截断读取量（用于 JPEG SOI 嗅探）。 */
    const val SNIFF_BYTES = 32

    /** 判断一个 MTP 格式类别码是否落在 RAW 格式范围（0xB100–0xB200）里。 */
    fun inRawRange(format: Int): Boolean = format >= RAW_RANGE_START && format < RAW_RANGE_END

    /** 判断一个 MTP 格式类别码是否落在视频格式范围（0xB980–0xBA00）里。 */
    fun inVideoRange(format: Int): Boolean = format >= VIDEO_RANGE_START && format < VIDEO_RANGE_END

    /** 判断文件名扩展名是否 JPEG。 */
    fun isJpegExtension(ext: String?): Boolean = ext != null && ext in JPEG_EXTENSIONS

    /** 判断扩展名是否 RAW 扩展名。 */
    fun isRawExtension(ext: String?): Boolean = ext != null && ext in RAW_EXTENSIONS

    /** 判断文件头前三字节是否 JPEG SOI 标记 `FF D8 FF`。[head] 可为 null 或不足三字节，此时返回 false。 */
    fun looksLikeJpeg(head: ByteArray?): Boolean {
        if (head == null || head.size < 3) return false
        // Kotlin bytes are signed (0xFF reads as -1), so each byte is masked to 0..255 before
        // comparing with the unsigned constants.
        return (head[0].toInt() and 0xFF) == JPEG_SIGNATURE_1 &&
            (head[1].toInt() and 0xFF) == JPEG_SIGNATURE_2 &&
            (head[2].toInt() and 0xFF) == JPEG_SIGNATURE_3
    }

    /**
     * 对一个对象给出读取/跳过判定。
     *
     * [format]：MTP 对象格式类别码。为 0 时直接判 [Verdict.SKIP_NOT_JPEG]，不看 filename/head。
     * [filename]：对象文件名。
     * [head]：对象头部若干字节。null 或空数组视为"未取到文件头"（不是 JPEG），
     *   此时只能按格式码/扩展名判定，否则按非 JPEG 跳过。
     */
    fun decide(format: Int, filename: String?, head: ByteArray?): Verdict {
        // Format 0 wins over everything, so even "a.jpg" with format 0 is skipped.
        if (format == 0) return Verdict.SKIP_NOT_JPEG
        val ext = extensionOf(filename)

        // 1. HEIF：只看格式码。
        if (format == FORMAT_HEIF) {
            // This check must stay before the RAW check, because 0xB110 lies inside the RAW range
            // 0xB100..0xB1FF and would otherwise be reported as RAW.
            return Verdict.SKIP_HEIF
        }

        // 2. RAW 区间或 RAW 扩展名。
        if (inRawRange(format) || isRawExtension(ext)) {
            // A RAW extension overrides the format code, so a file reported as 0x3801 but named
            // "x.ARW" is skipped.
            return Verdict.SKIP_RAW
        }

        // 3. 视频区间（只看格式码）。
        if (inVideoRange(format)) {
            return Verdict.SKIP_VIDEO
        }

        // 4. JPEG：格式码 0x3801 或扩展名 .jpg/.jpeg → 明确是 JPEG，直接读。
        if (format == FORMAT_JPEG || isJpegExtension(ext)) {
            // This is reached only after the HEIF, RAW and video checks, so a JPEG extension
            // cannot rescue a file in those format ranges.
            return Verdict.READ_JPEG
        }

        // 5. 其余：TIFF/EP 直接跳过；否则退到用文件头判定，真的是 JPEG signature 才当作 JPEG 读。
        when {
            format == FORMAT_TIFF_EP -> return Verdict.SKIP_NOT_JPEG
            isJpegExtension(ext) -> return Verdict.READ_JPEG
            // A null or empty head gives the same verdict as a failed sniff. Only a head starting
            // FF D8 FF turns an unknown format into a read.
            head == null || head.isEmpty() -> return Verdict.SKIP_NOT_JPEG
            looksLikeJpeg(head) -> return Verdict.READ_NONSTANDARD_BUT_JPEG
            else -> return Verdict.SKIP_NOT_JPEG
        }
    }

    /**
     * 给一条 [decide] 结论生成人类可读说明（用于展示 / 日志）。
     * 不输出任何原始字节。
     */
    fun describe(v: Verdict, format: Int, filename: String?): String {
        // A blank name shows as the "(未知)" placeholder in the messages below.
        val nameDesc = if (filename.isNullOrBlank()) "(未知)" else filename
        return when (v) {
            Verdict.READ_JPEG -> "JPEG"
            // toString(16) prints lowercase hex without padding, so 0xB110 appears as "0xb110".
            Verdict.READ_NONSTANDARD_BUT_JPEG -> {
                // 格式码以 16 进制显示（类别码是一个常量，不是原始图片字节）。
                "格式码 0x${format.toString(16)} 非标准，但对象头是 JPEG（FF D8 FF）⇒ 按截图读取"
            }
            Verdict.SKIP_RAW -> "RAW（name=$nameDesc）"
            Verdict.SKIP_VIDEO -> "视频（format=0x${format.toString(16)}, name=$nameDesc）"
            Verdict.SKIP_HEIF -> "HEIF 图片（本软件只读取 JPEG），已跳过"
            Verdict.SKIP_NOT_JPEG -> {
                // Format 0 uses a fixed message without the file name, which matches decide
                // skipping it before the name is looked at.
                if (format == 0) {
                    // 格式码为 0：没有可判定的对象，统一报通用信息，不带文件名。
                    "无有效对象（相机缓冲区暂无待处理内容，format=0x0）"
                } else {
                    "非 JPEG（format=0x${format.toString(16)}, name=$nameDesc）—— 本软件只读取 JPEG"
                }
            }
        }
    }
}
