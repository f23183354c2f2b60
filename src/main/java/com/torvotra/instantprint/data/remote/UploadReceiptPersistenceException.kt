/*
 * IOException for a finished upload whose recovery data could not be saved.
 */
package com.torvotra.instantprint.data.remote

import java.io.IOException

class UploadReceiptPersistenceException(
    cause: Throwable
) : IOException("上传已完成，但保存恢复信息失败，请检查存储空间", cause)
