/*
 * Moves photos between a brand-specific USB camera manager, the device's MediaStore image gallery
 * and an upload server, and falls back to the gallery whenever the camera path fails or returns
 * nothing. initializeCameraManager or switchToBrand sets currentManager and the isUsingUsbCamera
 * flag, which scanCamera, downloadPhoto, disconnectCamera and releaseCameraManager check before
 * they touch the camera. Data flows from scanCamera as CameraPhoto entries, into downloadPhoto as
 * a local File, then into uploadPhotoToServer. updateBaseUrl must run before uploading, or
 * apiService stays null and every upload reports failure. The log callback is handed to each
 * manager as it is created.
 */
package com.torvotra.instantprint.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraManagerFactory
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.remote.ApiService
import com.torvotra.instantprint.data.remote.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CameraTransferRepository(private val context: Context) {

    /**
     * The setter forwards a new callback to the current manager; assigning null leaves the
     * manager's previous callback in place.
     */
    var logCallback: ((String, String) -> Unit)? = null
        set(value) {
            field = value
            value?.let { currentManager?.logCallback = it }
        }
    private var apiService: ApiService? = null
    private var currentManager: CameraManager? = null
    private var isUsingUsbCamera = false  // 标记是否正在使用USB相机
    var connectionMode: UsbConnectionMode = UsbConnectionMode.REMOTE_SHOOT

    /**
     * Stays null until initializeCameraManager or switchToBrand has run, even if currentManager
     * were set some other way.
     */
    val cameraManager: CameraManager? get() = if (isUsingUsbCamera) currentManager else null // 提供对管理器的访问

    fun updateBaseUrl(baseUrl: String) {
        apiService = NetworkClient.getApiService(baseUrl)
    }

    fun initializeCameraManager(brand: CameraBrand = CameraBrand.SONY) {
        currentManager = CameraManagerFactory.createCameraManager(context, brand, connectionMode)
        logCallback?.let { currentManager?.logCallback = it }
        isUsingUsbCamera = true  // 标记为使用USB相机
    }

    /**
     * Disconnect errors are swallowed so a broken old connection cannot block the switch to the
     * new brand.
     */
    suspend fun switchToBrand(brand: CameraBrand) {
        // 断开当前连接
        try {
            currentManager?.disconnect()
        } catch (e: Exception) {
            // 断开失败不影响切换
        }

        // 创建新的管理器实例
        currentManager = CameraManagerFactory.createCameraManager(context, brand, connectionMode)
        logCallback?.let { currentManager?.logCallback = it }
        isUsingUsbCamera = true
    }

    /**
     * Always returns success. Camera photos are returned only when discovery finds at least one
     * camera, the manager reports connected and the photo list is non-empty; every other outcome,
     * including exceptions, yields gallery photos, which may be an empty list.
     */
    suspend fun scanCamera(): Result<List<CameraPhoto>> = withContext(Dispatchers.IO) {
        try {
            if (!isUsingUsbCamera) {
                return@withContext Result.success(loadPhotosFromGallery())
            }
            val manager = currentManager!!

            val discoveryResult = manager.discoverCameras()
            if (discoveryResult.isSuccess && discoveryResult.getOrNull()?.isNotEmpty() == true) {
                val isConnected = manager.connectionState.value.isConnected
                if (isConnected) {
                    val photosResult = manager.getPhotoList()
                    if (photosResult.isSuccess && photosResult.getOrNull()?.isNotEmpty() == true) {
                        return@withContext photosResult
                    }
                }
            }
            // 相机无照片时回退到相册
            Result.success(loadPhotosFromGallery())
        } catch (e: Exception) {
            Result.success(loadPhotosFromGallery())
        }
    }

    /**
     * Returns up to 50 images sorted by DATE_TAKEN descending. It returns an empty list when
     * permission is missing or any query step throws, because rows collected before the failure
     * are cleared.
     */
    private fun loadPhotosFromGallery(): List<CameraPhoto> {
        val photos = mutableListOf<CameraPhoto>()
        
        if (!hasMediaReadPermission()) {
            return photos
        }

        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED
        )

        val sortOrder = "${MediaStore.Images.Media.DATE_TAKEN} DESC"

        try {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                val dateTakenCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
                // DATE_ADDED is looked up with getColumnIndex, which gives -1 when the column is
                // absent; the check before reading this column relies on that.
                val dateAddedCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)

                var count = 0
                val maxLimit = 50  // 限制最多50张

                // Stops after 50 rows even when the cursor holds more.
                while (cursor.moveToNext() && count < maxLimit) {
                    val id = cursor.getLong(idCol)
                    val name = cursor.getString(nameCol)
                    val size = cursor.getLong(sizeCol)
                    val dateAdded = if (dateAddedCol >= 0) cursor.getLong(dateAddedCol) else 0L
                    val dateTaken = cursor.getLong(dateTakenCol)

                    // 计算日期（DATE_TAKEN -> DATE_ADDED -> 0）
                    val finalDate = when {
                        dateTaken > 0 -> dateTaken
                        (dateAdded * 1000) > 0 -> dateAdded * 1000
                        else -> 0L
                    }

                    // The content URI built from the row id serves as both the original and the
                    // thumbnail path; downloadFromGallery parses it back with Uri.parse.
                    val uri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id.toString()
                    )

                    photos.add(
                        CameraPhoto(
                            id = id.toString(),
                            name = name,
                            size = size,
                            dateTaken = finalDate,  // 使用最终确定的日期
                            originalPath = uri.toString(),
                            thumbnailPath = uri.toString()
                        )
                    )
                    count++
                }
            }
        } catch (e: SecurityException) {
            photos.clear()
        } catch (e: Exception) {
            photos.clear()
        }

        return photos  // 返回列表而不是 null
    }

    private fun hasMediaReadPermission(): Boolean {
        // API 33 (TIRAMISU) and later split image access into READ_MEDIA_IMAGES; older versions
        // use READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A camera download counts only when the manager is connected, its result is success and the
     * returned path exists on disk. A null path becomes File(""), which fails the exists check and
     * falls through to the gallery copy.
     */
    suspend fun downloadPhoto(
        photo: CameraPhoto,
        onProgress: (Int) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            // 优先尝试从USB相机下载
            if (isUsingUsbCamera && currentManager?.connectionState?.value?.isConnected == true) {
                val cameraResult = currentManager!!.downloadPhoto(photo, onProgress)
                if (cameraResult.isSuccess) {
                    val filePath = cameraResult.getOrNull() ?: ""
                    val file = File(filePath)
                    if (file.exists()) {
                        return@withContext Result.success(file)
                    }
                }
            }
            // 降级方案：从相册下载
            downloadFromGallery(photo, onProgress)
        } catch (e: Exception) {
            // 下载失败，再次从相册下载
            downloadFromGallery(photo, onProgress)
        }
    }

    /**
     * Copies the photo's content URI into app-specific external storage under a timestamped name.
     */
    private suspend fun downloadFromGallery(
        photo: CameraPhoto,
        onProgress: (Int) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            // 模拟下载进度
            for (progress in 1..100 step 10) {
                kotlinx.coroutines.delay(100)
                onProgress(progress)
            }

            val uri = Uri.parse(photo.originalPath)

            // 从 ContentResolver 获取输入流
            val inputStream = context.contentResolver.openInputStream(uri)

            // 生成文件名
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // The second-resolution timestamp prefix keeps repeated downloads of the same photo
            // name from sharing a file name unless they happen within the same second.
            val fileName = "camera_${timeStamp}_${photo.name}"

            // 创建输出文件
            val outputDir = context.getExternalFilesDir(null)
            val outputFile = File(outputDir, fileName)

            // 复制文件
            inputStream?.use { input ->
                FileOutputStream(outputFile).use { output ->
                    input.copyTo(output)
                }
            }

            // 返回文件
            return@withContext Result.success(outputFile)
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Sends the file as multipart field "photo". On success it returns the local file name, not
     * anything from the server's response.
     */
    suspend fun uploadPhotoToServer(
        file: File,
        onProgress: (Int) -> Unit
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // 创建 multipart 请求体
            val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
            val body = MultipartBody.Part.createFormData("photo", file.name, requestFile)

            // 模拟上传进度
            for (progress in 1..100 step 10) {
                kotlinx.coroutines.delay(100)
                onProgress(progress)
            }

            // 执行上传
            val response = apiService?.uploadPhoto(body)

            if (response?.isSuccessful == true) {
                return@withContext Result.success(file.name)
            } else {
                // When apiService is null the response is null too, so this path also covers a
                // missing updateBaseUrl; the message then contains "null".
                return@withContext Result.failure(Exception("上传失败: ${response?.message()}"))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Unlike switchToBrand, this lets disconnect exceptions reach the caller.
     */
    suspend fun disconnectCamera() {
        if (isUsingUsbCamera) {
            currentManager!!.disconnect()
        }
    }

    /**
     * Releases the manager synchronously and swallows everything thrown, Errors included. The flag
     * and the manager reference are left unchanged afterwards.
     */
    fun releaseCameraManager() {
        // USB相机管理器需要释放资源
        if (isUsingUsbCamera && currentManager != null) {
            try {
                // 同步释放
                currentManager!!.releaseImmediate()
            } catch (e: Exception) {
                // 忽略释放失败
            } catch (e: Throwable) {
                // 忽略释放时的其他错误
            }
        }
    }
}
