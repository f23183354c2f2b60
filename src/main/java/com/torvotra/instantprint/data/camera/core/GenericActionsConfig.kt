package com.torvotra.instantprint.data.camera.core

// ═════════════════════════════════════════════════════════════
//                        配置
// ═════════════════════════════════════════════════════════════

object GenericActionsConfig {
    /** L3 中间预览大小 */
    const val L3_PREVIEW_BYTES = 512 * 1024
}
