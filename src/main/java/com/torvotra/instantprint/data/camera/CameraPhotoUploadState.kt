package com.torvotra.instantprint.data.camera

/** 照片上传状态，四种互斥。 */
enum class CameraPhotoUploadState { PENDING, UPLOADING, UPLOADED, FAILED }
