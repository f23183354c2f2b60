package com.torvotra.instantprint.ui

/**
 * 电脑端可选的一种打印方式：key 回传给电脑端，label 给界面显示。
 */
data class PrintMethodOption(val key: String, val label: String)
