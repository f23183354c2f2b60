/*
 * Reads device identity for display: the Android ID from secure settings, and an upper-cased
 * manufacturer-plus-model name. Each falls back to fixed placeholder text when the lookup is null
 * or throws.
 */
package com.torvotra.instantprint.util

import android.content.Context
import android.os.Build
import android.provider.Settings

/** 设备工具类 */
object DeviceUtil {

    /** 获取设备唯一 ID（Android ID） */
    fun getAndroidId(context: Context): String {
        return try {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "未知"
        } catch (e: Exception) {
            "未知"
        }
    }

    /** 获取设备名称 */
    fun getDeviceName(): String {
        return try {
            val manufacturer = Build.MANUFACTURER.uppercase()
            val model = Build.MODEL.uppercase()
            // This avoids repeating the brand: "ACME" with model "ACME X1" gives "ACME X1", but
            // model "X1" gives "ACME X1" too.
            if (model.startsWith(manufacturer)) model else "$manufacturer $model"
        } catch (e: Exception) {
            "未知设备"
        }
    }
}
