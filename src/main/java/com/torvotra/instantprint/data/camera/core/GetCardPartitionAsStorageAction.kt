package com.torvotra.instantprint.data.camera.core

/**
 * 把"分区"当作 storageId：分区号直接用作 storageId，生成 [CardReaderStorage]。
 */
class GetCardPartitionAsStorageAction {

    /**
     * 把分区号转成 CardReaderStorage。
     * @param partitionIndex 1-based 分区号
     * @param volumeLabel 已知的卷标，为空或空白则用"卡N"占位
     */
    fun storageOf(partitionIndex: Int, volumeLabel: String?): CardReaderStorage {
        // storageId 直接用分区号
        val sid = partitionIndex
        // Blank labels also fall back, so partition 2 with the label " " becomes 卡2.
        val label = volumeLabel?.takeIf { it.isNotBlank() } ?: "卡$partitionIndex"
        return CardReaderStorage(sid, partitionIndex, label)
    }

    /**
     * 从卷标列表生成伪 storage 列表，分区号从 1 开始。
     */
    fun allStorages(volumeLabels: List<String>): List<CardReaderStorage> =
        volumeLabels.mapIndexed { idx, label ->
            storageOf(partitionIndex = idx + 1, volumeLabel = label)
        }
}
