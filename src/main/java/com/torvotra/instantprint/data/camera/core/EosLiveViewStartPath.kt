package com.torvotra.instantprint.data.camera.core

/**
 * Canon EOS 远程取景的启动路径。
 *
 * - [NONE]：无可用入口。
 * - [INITIATE_VIEWFINDER]：经 initiate-viewfinder 命令启动。
 * - [EVF_PROPERTY_FALLBACK]：经 EVF 属性路径回退启动。
 */
enum class EosLiveViewStartPath {
    NONE,
    INITIATE_VIEWFINDER,
    EVF_PROPERTY_FALLBACK,
}
