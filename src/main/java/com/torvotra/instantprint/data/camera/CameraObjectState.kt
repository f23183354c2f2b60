/*
 * Lists the states of a camera original image, split into an upload stage and a fetch stage; the
 * two stage flags never overlap and together cover every constant.
 */
package com.torvotra.instantprint.data.camera

/**
 * 相机原图的状态。
 *
 * NOT_UPLOAD/UPLOADING/UPLOADED/FAILED 为上传阶段；
 * CACHING/CACHED 为取回阶段。
 */
enum class CameraObjectState(val label: String, val labelKey: String) {
    NOT_UPLOAD("未上传", "list_cell_file_not_upload"),
    UPLOADING("上传中", "list_cell_file_uploading"),
    UPLOADED("已上传", "list_cell_file_uploaded"),
    FAILED("上传失败", "list_cell_file_failed"),
    CACHING("缓存中", "list_cell_file_caching"),
    CACHED("已缓存", "list_cell_file_cached");

    val isUploadStage: Boolean
        get() = this == NOT_UPLOAD || this == UPLOADING || this == UPLOADED || this == FAILED

    val isFetchStage: Boolean
        get() = this == CACHING || this == CACHED
}
