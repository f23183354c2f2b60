package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.CameraBrowseCapability

/** 取照片拍摄时间（毫秒）的函数引用。 */
internal fun takenAtMillisRef(capability: CameraBrowseCapability): suspend (Int) -> Long? =
    capability::browseTakenAtMillis
