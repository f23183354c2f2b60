package com.torvotra.instantprint.data.camera

// ── 相机品牌枚举 ──────────────────────────────────────────────────────────────

enum class CameraBrand { SONY, CANON, NIKON, FUJIFILM, PENTAX, OLYMPUS, RICOH, PANASONIC, CARD_READER, UNKNOWN }
