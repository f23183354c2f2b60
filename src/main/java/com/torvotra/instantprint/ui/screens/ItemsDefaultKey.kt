package com.torvotra.instantprint.ui.screens

/** 对任意项都返回 null 的占位函数。 */
private object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
