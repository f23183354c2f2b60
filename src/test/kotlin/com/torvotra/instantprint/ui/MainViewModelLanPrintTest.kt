package com.torvotra.instantprint.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LAN print to the PC print server (its stand-in): connect, print, skip, and the print settings it reports. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelLanPrintTest {

    private fun connected(): MainViewModel {
        val vm = Vm.create()
        vm.connect(Vm.printServer)
        Vm.await("connected to the PC") { vm.connectionState.value.isConnected && !vm.isConnecting.value }
        vm.refresh()
        Vm.await("file list loaded") { !vm.isRefreshing.value && vm.serverFileNames.value.isNotEmpty() }
        return vm
    }

    @Test
    fun printSendsTheComputerPhotoToThePc() {
        val name = "lan_print_${System.nanoTime()}.jpg"
        Vm.putOnPrintServer(name)
        val vm = connected()
        val index = vm.serverFileNames.value.indexOf(name)
        assertTrue("photo listed by the PC", index >= 0)

        vm.print(2, index)
        Vm.await("printed photo in the operated list") {
            !vm.isPrinting.value && vm.operatedFiles.value.any { it.fileName == name && it.printedCount == 2 }
        }
        assertTrue(name in vm.sessionPrintedServerFileNames.value)
    }

    @Test
    fun skipMovesThePhotoToThePcsSkippedList() {
        val name = "lan_skip_${System.nanoTime()}.jpg"
        Vm.putOnPrintServer(name)
        val vm = connected()

        vm.skip(vm.serverFileNames.value.indexOf(name))
        Vm.await("skipped file listed") {
            vm.computerSkippedFiles.value.any { it.filename == name } && vm.operatedFiles.value.any { it.fileName == name && it.skipped }
        }
    }

    @Test
    fun printSettingsComeFromThePcAndTheChosenPaperLeadsTheList() {
        val vm = connected()
        Vm.await("print settings read") { vm.printSettings.value != null && !vm.printSettingsSyncing.value }
        assertEquals(listOf("nativePanel", "direct"), vm.printSettings.value!!.printMethods.map { it.key })

        vm.setPaperSize("A4")
        Vm.await("paper size confirmed by the PC") { !vm.printSettingsSyncing.value && vm.printSettings.value?.paperSize == "A4" }
        assertEquals("A4", vm.printSettings.value!!.paperSizes.first())
        assertTrue(Vm.printServerGet("printSettings").contains("\"paperSize\":\"A4\""))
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
    fun printModeSwitchReachesThePc() {
        val vm = connected()
        Vm.await("mode read") { !vm.isPrintModeSyncing.value }
        val quiet = !vm.printMode.value
        vm.setPrintMode(quiet)
        Vm.await("mode confirmed") { !vm.isPrintModeSyncing.value }
        assertEquals(quiet, vm.printMode.value)
        assertTrue(Vm.printServerGet("printMode").contains("\"quiet\":$quiet"))
    }

    @Test
    fun printModeFallsBackWhenThePcDoesNotConfirm() {
        val vm = Vm.create()
        val before = vm.printMode.value
        vm.setPrintMode(!before)
        Vm.await("mode sync ended") { !vm.isPrintModeSyncing.value }
        assertEquals(before, vm.printMode.value)
    }
}
