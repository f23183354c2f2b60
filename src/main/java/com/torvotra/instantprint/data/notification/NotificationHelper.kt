package com.torvotra.instantprint.data.notification

import android.content.Context

/**
 * 通知帮助类：MainViewModel 持有一份（以 application 创建）；
 * 渠道注册与具体通知见 util.NotificationUtil。
 */
class NotificationHelper(context: Context)
