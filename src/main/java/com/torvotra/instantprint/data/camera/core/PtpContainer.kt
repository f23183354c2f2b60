package com.torvotra.instantprint.data.camera.core

/** PTP 容器：命令、数据、响应与事件共用 [PtpPacket] 的形状。 */
typealias PtpContainer = PtpPacket
