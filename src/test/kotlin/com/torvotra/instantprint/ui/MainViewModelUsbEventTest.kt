/*
 * Feeds MainViewModel a burst of USB attach and detach events for one device and counts the log
 * lines it writes. Nothing is decided until Robolectric's main looper clock moves past the
 * settling window. After that, a burst that ends attached starts exactly one scan with no "already
 * running" line, and a burst that ends detached starts none.
 */
package com.torvotra.instantprint.ui

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** USB plug events settle in a short window: only the last intent of a burst is acted on, once. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelUsbEventTest {

    private val scan = "开始自动扫描USB相机"
    private val again = "扫描/连接任务已在运行"

    private fun MainViewModel.count(text: String) = logs.value.count { it.message.contains(text) }

    /**
     * Advances the paused main looper's clock by two seconds and runs every delayed task that
     * falls due in that time. This is what lets the settling window close.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun aBurstOfPlugEventsStartsOneCameraScanAfterTheWindow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = Vm.create()
        vm.onUsbEvent(true, "1:1:1", "test", activity)
        vm.onUsbEvent(false, "1:1:1", "test", activity)
        vm.onUsbEvent(true, "1:1:1", "test", activity)
        Vm.idle()
        assertEquals("nothing decided inside the window", 0, vm.count(scan))

        settle()
        assertEquals(1, vm.count(scan))
        assertEquals(0, vm.count(again))
    }

    @Test
    fun aBurstEndingUnpluggedStartsNoScan() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = Vm.create()
        vm.onUsbEvent(true, "1:1:1", "test", activity)
        vm.onUsbEvent(false, "1:1:1", "test", activity)
        settle()
        assertEquals(0, vm.count(scan))
    }
}
