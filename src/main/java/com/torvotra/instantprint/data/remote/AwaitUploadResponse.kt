/*
 * Turns OkHttp's enqueue callback into a suspending call that resumes exactly once, with either
 * the response or the failure.
 */
package com.torvotra.instantprint.data.remote

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 异步执行上传请求并挂起等待响应。收到响应时先回调 [onResponse]，再把响应交给调用方（调用方负责关闭）；
 * 回调抛出的异常会关闭响应并传给调用方。协程取消时取消请求。
 */
internal suspend fun Call.awaitUploadResponse(onResponse: (Response) -> Unit): Response =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    onResponse(response)
                } catch (e: Throwable) {
                    // The response never reaches the caller on this path, so it is closed here
                    // before resuming with the exception.
                    response.close()
                    cont.resumeWithException(e)
                    return
                }
                // This line is reached only when onResponse returned without throwing.
                cont.resume(response)
            }
        })
    }
