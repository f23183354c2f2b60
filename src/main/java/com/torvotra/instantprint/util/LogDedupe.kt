package com.torvotra.instantprint.util

/**
 * 日志去重折叠工具（决策层）。
 *
 * 同一条日志可能被频繁重复输出，这里把重复内容折叠成一条简洁的重复计数，
 * 而不是让同样的内容撑满滚动区。
 *
 * 本类只做「决策」，不直接写 UI，由调用方决定如何输出。核心行为：
 *
 * 1) 10 秒防抖：同一（标签+内容）在 [WINDOW_MS] 毫秒窗口内只放行首次，
 *    后续重复只累加计数，不写新行。
 * 2) 与上一条同内容：累加「同上，已重复 N 次」计数。
 * 3) 上一条日志自带的重复次数会以「（上一条消息重复 N 次）」摘要行补出，
 *    让阅读者知道刚才折叠掉了多少条。
 * 4) 每累计 [HEARTBEAT_EVERY]=30 次重复也会输出一次心跳式摘要，避免静默。
 */
object LogDedupe {

    private const val WINDOW_MS = 10_000L
    private const val HEARTBEAT_EVERY = 30
    private const val MAX_TRACKED = 512

    /**
     * 对某条日志的处理决策。
     * @param log 是否应当写入 UI 视图
     * @param summary 应当在本条日志之前补写的折叠摘要（可能为 null）
     * @param overrideMessage 若不为 null，落地展示时应以该内容作为本次消息文本
     *
     * 例如心跳放行时，落地文本是「（同上，已重复 N 次）」这样带计数的提示，
     * 而不是调用方原本传入的 message。
     */
    data class Decision(val log: Boolean, val summary: String?, val overrideMessage: String? = null)

    // 上一条消息（用于「同上」折叠）。仅保留上一条，避免长度线性增长。
    private var lastMessage: String? = null
    private var lastTag: String? = null
    private var repeatCount = 0

    // 每个键最近一次放行的时间；超过容量时清理过期条目。
    private val lastEmitAt = HashMap<String, Long>()
    // 被 10 秒窗口吞掉的重复条目累计数，key 与 lastEmitAt 同步管理。
    private val suppressed = HashMap<String, Int>()

    /**
     * 决定是否对该条 UI 日志做「写入视图」动作。
     *
     * 规则（满足任一即 log=false 但更新计数，心跳次数除外）：
     * 1. 同一键（标签+内容）在最近 [WINDOW_MS] 毫秒内已经放行过；
     * 2. 与上一条日志内容相同（「同上」）。
     *
     * 无论 log 真假，都会更新内部状态；摘要行（summary）可能会有。
     *
     * @param message 即将写入 UI 的本条日志文本
     * @param tag 同一逻辑源的命名空间，例如函数名；同 (tag,message) 才会触发折叠
     */
    @Synchronized
    fun decide(message: String, tag: String): Decision {
        // The NUL separator keeps tag and message apart, so "ab"+"c" and "a"+"bc" give different
        // keys.
        val key = "$tag\u0000$message"
        val now = System.currentTimeMillis()

        val lastTs = lastEmitAt[key]
        // 10 秒窗口去重：窗口内的重复只累加计数，每满 30 次放行一条带计数的折叠提示。
        if (lastTs != null && now - lastTs < WINDOW_MS) {
            // lastEmitAt is not refreshed here, so the window keeps running from the first
            // emission, and repeats 30, 60, … each let one counted line through.
            val s = (suppressed[key] ?: 0) + 1
            suppressed[key] = s
            if (s % HEARTBEAT_EVERY == 0) {
                // 每 30 次窗口内重复给一次心跳提示，防止完全静默被怀疑卡死。
                return Decision(true, null,
                    "（「$message」已折叠重复 $s 次）")
            }
            return Decision(false, null)
        }
        lastEmitAt[key] = now
        // Removing the count means the next window starts from zero; 5 swallowed repeats give one
        // "此前重复 5 次" summary.
        val suppressedForThis = suppressed.remove(key)
        val burstSummary = if (suppressedForThis != null && suppressedForThis > 0) {
            "（「$message」此前重复 $suppressedForThis 次已折叠）"
        } else {
            null
        }

        // 「同上」折叠：与上一条内容完全相同时不重写整行，改成累加提示。
        if (message == lastMessage && tag == lastTag) {
            // The key is tag plus message, so reaching here means the window for it has expired:
            // repeatCount only counts repeats at least WINDOW_MS apart.
            repeatCount++
            // 每 30 条同上提示一次「同上，已重复 N 次」，避免长时间无声。
            return if (repeatCount % HEARTBEAT_EVERY == 0) {
                Decision(true, burstSummary,
                    "（同上，已重复 $repeatCount 次）")
            } else {
                Decision(false, burstSummary)
            }
        }

        // 上一条带连击时：补一条「上一条消息重复 N 次已折叠」摘要。
        val summary = burstSummary ?: when {
            // The +1 counts the line that was first shown; two later repeats read "重复 3 次".
            repeatCount > 0 && lastMessage != null ->
                "（上一条消息重复 ${repeatCount + 1} 次，已折叠）"
            else -> null
        }
        lastMessage = message
        lastTag = tag
        repeatCount = 0

        // 防泄漏：超过容量时清理过期条目。
        if (lastEmitAt.size > MAX_TRACKED) {
            // Only expired entries go; if every key is still inside the window the map stays over
            // MAX_TRACKED and this sweep runs on every call.
            lastEmitAt.entries.removeAll { now - it.value >= WINDOW_MS }
            // Counts whose key was swept are lost, so that key's next emission carries no burst
            // summary.
            suppressed.keys.removeAll { !lastEmitAt.containsKey(it) }
        }
        return Decision(true, summary)
    }

    /** 重置全部状态。 */
    @Synchronized
    fun reset() {
        lastMessage = null
        lastTag = null
        repeatCount = 0
        lastEmitAt.clear()
        suppressed.clear()
    }
}
