/*
 * Runs MainViewModel's LAN print against the PC print server at Vm.printServer: skipping a photo,
 * printing while unconnected, and print method and mode changes that end back at their old values.
 */
package com.torvotra.instantprint.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LAN print to the PC print server (its stand-in): skip, printing unconnected, and changes the PC does not confirm. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelLanPrintTest {

    /**
     * Connects, then refreshes and waits until the file list is non-empty, so indexes into
     * serverFileNames are valid.
     */
    private fun connected(): MainViewModel {
        val vm = Vm.create()
        vm.connect(Vm.printServer)
        Vm.await("connected to the PC") { vm.connectionState.value.isConnected && !vm.isConnecting.value }
        vm.refresh()
        Vm.await("file list loaded") { !vm.isRefreshing.value && vm.serverFileNames.value.isNotEmpty() }
        return vm
    }

    @Test
    fun skipMovesThePhotoToThePcsSkippedList() {
        // A unique name, so indexOf finds only this test's file.
        val name = "lan_skip_${System.nanoTime()}.jpg"
        Vm.putOnPrintServer(name)
        val vm = connected()

        vm.skip(vm.serverFileNames.value.indexOf(name))
        Vm.await("skipped file listed") {
            // Both lists must show it: the PC's skipped list and the view model's operated record
            // marked skipped.
            vm.computerSkippedFiles.value.any { it.filename == name } && vm.operatedFiles.value.any { it.fileName == name && it.skipped }
        }
    }

    @Test
    fun printFailsCleanlyWhenNotConnected() {
        val vm = Vm.create()
        vm.print(1, 0)
        Vm.idle()
        assertEquals("未连接电脑", vm.toastMessage.value)
        assertTrue(!vm.isPrinting.value)
    }

    @Test
    fun printMethodThePcDoesNotOfferIsRolledBack() {
        val vm = Vm.create()
        vm.connect(Vm.printServer)
        // setPrintMethod is tried only after the current settings are read and no sync is running.
        Vm.await("print settings read") { vm.printSettings.value != null && !vm.printSettingsSyncing.value }
        val before = vm.printSettings.value!!.printMethod
        vm.setPrintMethod("dyeSub")
        Vm.await("method change ended") { !vm.printSettingsSyncing.value }
        assertEquals(before, vm.printSettings.value!!.printMethod)
        assertTrue(vm.toastMessage.value.orEmpty().startsWith("切换未生效"))
    }

    @Test
    fun printModeFallsBackWhenThePcDoesNotConfirm() {
        val vm = Vm.create()
        val before = vm.printMode.value
        vm.setPrintMode(!before)
        Vm.await("mode sync ended") { !vm.isPrintModeSyncing.value }
        // Without a connection the change is not confirmed, so the mode returns to its old value.
        assertEquals(before, vm.printMode.value)
    }
}
