/*
 * Turns account events into plain-text messages and posts them as chat-bot text messages to the
 * webhook given at construction. Each event method builds the shared account, nickname, device and
 * timestamp lines with describe and then calls send. send returns at once and posts in the
 * background on this instance's OkHttp client. With a blank webhook URL nothing is sent.
 */
package com.torvotra.instantprint.data.remote

import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.util.AppLogger
import com.torvotra.instantprint.util.DeviceUtil
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 飞书机器人通知：把一条文本消息异步 POST 到调用方给出的 webhook，失败只记日志，不影响业务。
 */
class FeishuNotifier(private val webhookUrl: String = "") {

    /**
     * There is one client per notifier instance, and the 10-second connect and read timeouts bound
     * each background post.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun sendLoginNotification(user: User, androidId: String, isAutoLogin: Boolean) {
        send("${if (isAutoLogin) "自动登录" else "用户登录"}\n${describe(user)}\nAndroidID: $androidId")
    }

    fun sendLogoutNotification(user: User, androidId: String) {
        send("用户退出登录\n${describe(user)}\nAndroidID: $androidId")
    }

    fun sendExitNotification(user: User) {
        send("应用退出\n${describe(user)}")
    }

    fun sendNicknameChangeNotification(user: User, oldNickname: String?, newNickname: String) {
        send("修改昵称\n${describe(user)}\n原昵称: ${oldNickname ?: "无"}\n新昵称: $newNickname")
    }

    fun sendAndroidIdAuthFailure(user: User, currentAndroidId: String, storedAndroidId: String) {
        send("设备校验失败（AndroidID 不一致）\n${describe(user)}\n当前: $currentAndroidId\n绑定: $storedAndroidId")
    }

    private fun describe(user: User): String =
        "账号: ${user.account}\n昵称: ${user.customNickname ?: user.username}\n机型: ${DeviceUtil.getDeviceName()}\n" +
            "时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())}"

    /** 以飞书文本消息格式 {"msg_type":"text","content":{"text":...}} 发送。 */
    fun send(text: String) {
        if (webhookUrl.isBlank()) return
        val json = JSONObject()
            .put("msg_type", "text")
            .put("content", JSONObject().put("text", text))
            .toString()
        // Request.Builder.url rejects a malformed URL with IllegalArgumentException. That error is
        // logged and the message is dropped instead of being thrown to the caller.
        val request = try {
            Request.Builder().url(webhookUrl)
                .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        } catch (e: IllegalArgumentException) {
            AppLogger.w("飞书通知地址无效: ${e.message}")
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AppLogger.w("飞书通知发送失败: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is never read, and closing it releases the connection. A non-2xx status
                // is ignored.
                response.close()
            }
        })
    }
}
