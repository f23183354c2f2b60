/*
 * Asks the API to restore a named photo to its original; a blank name, a missing service or an
 * unsuccessful response becomes a failed Result.
 */
package com.torvotra.instantprint.data.repository

/**
 * 恢复为原片
 */
suspend fun PrintRepository.restorePhoto(filename: String): Result<Unit> = try {
    if (filename.isBlank()) throw Exception("缺少文件名")
    val resp = apiService?.restorePhoto(filename)
    if (resp == null || !resp.isSuccessful) throw Exception("恢复失败: ${resp?.code()} ${resp?.message()}")
    Result.success(Unit)
} catch (e: Exception) {
    Result.failure(e)
}
