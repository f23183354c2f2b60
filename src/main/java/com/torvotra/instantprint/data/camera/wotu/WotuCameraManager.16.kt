package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WotuCameraManager : CameraManager,
    CameraBrowseCapability,
    CameraLiveViewCapability,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost,
    CameraRawFormatHost,
    CameraUsbPermissionHost {
    // FIFO queue + synchronized 避免记录缓存竞态
    private val sonyReceivedNames = ArrayDeque<String>()
    @Volatile private var lastSonyDrainReceived = 0
    @Volatile private var sonyDrainPending = false
    private var sonyDraining = false

    private fun markSonyNameReceived(name: String) {
        // Blank names are never recorded, and the check below never reports them as received.
        if (name.isBlank()) return
        synchronized(sonyReceivedNames) {
            // A duplicate keeps its original queue position.
            if (!sonyReceivedNames.contains(name)) sonyReceivedNames.addLast(name)
            // Keeps at most 64 names, evicting the oldest first, so a name evicted here later
            // reads as not received.
            while (sonyReceivedNames.size > 64) {
                sonyReceivedNames.removeFirst()
            }
        }
    }

    private fun isSonyNameReceived(name: String): Boolean {
        if (name.isBlank()) return false
        return synchronized(sonyReceivedNames) { sonyReceivedNames.contains(name) }
    }

    private fun startSonyBufferDrain() {
        if (currentBrand != CameraBrand.SONY) return
        // 串行 drain，避免并发回调等待中丢失新待拉取信号
        if (sonyDraining) {
            // Several requests during one drain collapse into a single rerun.
            sonyDrainPending = true
            return
        }
        sonyDraining = true
        eventScope.launch {
            try {
                drainSonyBuffer()
            } finally {
                // Re-run if another drain was requested meanwhile; otherwise refresh when nothing was received.
                sonyDraining = false
                val hasPending = sonyDrainPending
                sonyDrainPending = false
                val received = lastSonyDrainReceived
                if (hasPending) {
                    startSonyBufferDrain()
                } else if (received == 0) {
                    refreshSonyObjects("排空零收图")
                }
            }
        }
    }

    private lateinit var eventScope: CoroutineScope

    lateinit var currentBrand: CameraBrand
}
