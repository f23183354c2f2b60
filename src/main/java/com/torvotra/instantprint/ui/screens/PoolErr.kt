package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.httpErrorMessage
import org.json.JSONObject
import retrofit2.Response

/** 打印缓冲池错误响应的 JSON；peek 读取不消耗 errorBody，code 与 msg 可先后各读一次。无 body 或非 JSON 时为 null。 */
private fun Response<*>.poolErrJson(): JSONObject? =
    runCatching { JSONObject(errorBody()!!.source().peek().readUtf8()) }.getOrNull()

/** 错误响应里的 code（1301 = 电脑离线）；可写作 poolErrCode(resp) 或 resp.poolErrCode()。 */
internal val poolErrCode: Response<*>.() -> Int? = { poolErrJson()?.takeIf { it.has("code") }?.optInt("code") }

/** 错误响应里的 msg，空白为 null。 */
internal val poolErrMsg: Response<*>.() -> String? = { httpErrorMessage(this) }
