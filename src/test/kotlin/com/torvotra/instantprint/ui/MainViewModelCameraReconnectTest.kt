/*
 * Checks MainViewModel.reconnectCamera against a Fujifilm camera manager attached through
 * PtpCameraStandIn. With a live link and the connected flag set, the call clears both, and a log
 * line shows the USB scan starting again. With no camera marked connected, it logs no 自动重连 line.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraManagerFactory
import com.torvotra.instantprint.stubs.camera.PtpCameraStandIn
import com.torvotra.instantprint.stubs.camera.ShadowStandInUsbConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

/** A dead camera link (PTP camera stand-in on USB) is dropped and the USB scan starts again. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInUsbConnection::class])
class MainViewModelCameraReconnectTest {

    /**
     * Log text marking the restarted scan, matched by substring.
     */
    private val scan = "开始自动扫描USB相机"

    @Test
    fun aDeadLinkIsDroppedAndTheCameraScannedForAgain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = Vm.create()
        PtpCameraStandIn.attach(Vm.app)
        val manager = CameraManagerFactory.createCameraManager(Vm.app, CameraBrand.FUJIFILM)
        // Discovery must find exactly one camera; single throws otherwise.
        runBlocking { manager.connectToCamera(manager.discoverCameras().getOrThrow().single()).getOrThrow() }
        // Set directly, since the link was made on the manager, not through the view model.
        vm._cameraConnected.value = true
        vm.lastActivityRef = WeakReference(activity)

        runBlocking { vm.reconnectCamera("测试：链路失效", manager) }

        assertFalse(vm.cameraConnected.value)
        assertFalse(manager.connectionState.value.isConnected)
        // The scan's log line may appear later, so it is awaited.
        Vm.await("USB scan restarted") { vm.logs.value.any { it.message.contains(scan) } }
    }

    @Test
    fun nothingHappensWhenNoCameraIsConnected() {
        val vm = Vm.create()
        PtpCameraStandIn.attach(Vm.app)
        val manager = CameraManagerFactory.createCameraManager(Vm.app, CameraBrand.FUJIFILM)
        runBlocking { vm.reconnectCamera("测试：链路失效", manager) }
        Vm.idle()
        assertEquals(0, vm.logs.value.count { it.message.contains("自动重连") })
    }
}
