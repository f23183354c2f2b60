/*
 * Error is typed ApiResult<Nothing>, so one Error value fits any ApiResult<T>.
 */
package com.torvotra.instantprint.data.remote

/** 接口调用结果：成功带 data，失败带业务码 / HTTP 码与信息。 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(val code: Int, val message: String) : ApiResult<Nothing>()
}
