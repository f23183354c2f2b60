/*
 * Posts the final summary, adds the failure clause only when fail is above zero, then passes both
 * counts to onDone.
 */
package com.torvotra.instantprint.ui

/** 读取结束的汇报：状态栏一段话 + [onDone] 回写成功/失败数。 */
private fun reportCompletion(
    onStatus: (String) -> Unit,
    ok: Int,
    fail: Int,
    onDone: (Int, Int) -> Unit,
) {
    onStatus("已完成：成功 $ok 张" + if (fail > 0) "，失败 $fail 张" else "")
    onDone(ok, fail)
}
