/*
 * Runs upkeep flows end to end on the app started by Jobs: a published release downloaded and
 * hash-checked after sign-in, logs sent from the 我的 page, app config with the version gate's
 * update dialog, a storage clean of an album's cached shots, and transfer preferences kept over a
 * second start. Tests drive the screen by visible text and wait on view-model state.
 * UpdateManager's state and the published release outlive a single test, so j20 resets both.
 */
package com.torvotra.instantprint.jobs

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.service.BackgroundService
import com.torvotra.instantprint.stubs.BackendStub
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.checkVersionGate
import com.torvotra.instantprint.ui.login
import com.torvotra.instantprint.update.UpdateManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

/** Upkeep (J20–J24) from the program's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpkeepJobsTest {

    @After
    fun finish() = Jobs.finish()

    /**
     * Starts the app, signs in through the activity's view model and returns the activity once
     * currentUser is set.
     */
    private fun signedIn() = Jobs.start().get().also { a ->
        a.viewModel.login(BackendStub.ACCOUNT, BackendStub.PASSWORD)
        Jobs.await("signed in") { a.viewModel.currentUser.value != null }
    }

    @Test
    fun j20_newReleaseIsDownloadedAndVerifiedAfterSignIn() {
        // Publishes 4.3.21 (code 102) for the check after sign-in to fetch; the finally block
        // republishes 4.3.20 (code 101) even if an assertion fails.
        Jobs.post("${Jobs.backend}/update/publish", """{"latestVersion":"4.3.21","latestVersionCode":102}""")
        try {
            // Cleared first, so a Downloaded state left from an earlier test cannot pass the wait
            // at once.
            UpdateManager.resetState()
            signedIn()
            Jobs.await("update downloaded", 30_000) { UpdateManager.updateState.value is UpdateManager.UpdateState.Downloaded }
            val done = UpdateManager.updateState.value as UpdateManager.UpdateState.Downloaded
            assertEquals("4.3.21", done.info.latestVersion)
            // Lowercase hex, two digits per byte (0x0a gives "0a"), so it matches only a lowercase
            // sha256 in the release info.
            val sha = MessageDigest.getInstance("SHA-256").digest(File(done.apkPath).readBytes()).joinToString("") { "%02x".format(it) }
            assertEquals(done.info.sha256, sha)
        } finally {
            Jobs.post("${Jobs.backend}/update/publish", """{"latestVersion":"4.3.20","latestVersionCode":101}""")
            UpdateManager.resetState()
        }
    }

    @Test
    fun j21_logsUploadedFromTheProfilePageReachTheRelay() {
        val activity = signedIn()
        Jobs.click(activity.window.decorView, "我的")
        Jobs.tap("上传运行日志")
        Jobs.tap("上传")
        Jobs.await("the page says the logs went out") { Jobs.shown("日志已发送，请稍等技术支持联系") }
        // The relay's confirmation is read only from a line in the view model's logs, apart from
        // the page's message.
        Jobs.await("relay confirmed the upload") { activity.viewModel.logs.value.any { it.message.contains("日志已上传到本机中转服务器") } }
    }

    @Test
    fun j22_appConfigComesWithSignInAndPassesTheVersionGate() {
        val activity = signedIn()
        val vm = activity.viewModel
        // Config comes with sign-in; once it holds the backend's customerServiceWechat, the
        // installed version must pass the gate.
        Jobs.await("app config loaded") { vm.appConfig.value?.customerServiceWechat == "demo_service_01" }
        assertFalse(vm.versionGate.value.tooLow)

        val decor = activity.window.decorView
        Jobs.click(decor, "照片直播")
        Jobs.await("album console's banner shown") { "人工修图服务" in Jobs.screenTexts(decor) }

        // once the backend serves no version below the next one, 立即更新 opens the app's download address
        vm.checkVersionGate(vm.appConfig.value!!.copy(minVersion = "4.3.21"))
        Jobs.click(Jobs.dialog("立即更新"), "立即更新")
        var opened: Intent? = null
        Jobs.await("download address opened") {
            // Each round drains every started activity and keeps the last ACTION_VIEW one; drained
            // intents are gone the next round, so `?: opened` keeps an earlier match.
            opened = generateSequence { shadowOf(activity).nextStartedActivity }.lastOrNull { it.action == Intent.ACTION_VIEW } ?: opened
            opened != null
        }
        assertEquals(vm.appConfig.value!!.downloadLink, opened!!.dataString)
    }

    @Test
    fun j23_storageCleanFreesWhatTheAlbumRowShows() {
        val app = RuntimeEnvironment.getApplication()
        // an album made on the web console, and its pool: a shot in the camera list kept from the last session, and a
        // file that list does not know
        val albumId = Jobs.cloudAlbum("清理相册")
        val pool = PhotoPool.dirFor(app, PhotoPool.albumKey(albumId))
        val shot = Jobs.jpegFile(pool, "DSC_0001.JPG")
        val stray = Jobs.jpegFile(pool, "DSC_0002.JPG")
        // Saved before the app starts, the camera list names only DSC_0001 with the album's pool
        // key, so DSC_0002 is the file it does not know.
        File(app.filesDir, "camera_photos_cache.json").writeText(Gson().toJson(listOf(CameraPhoto(id = "DSC_0001", name = shot.name,
            size = shot.length(), originalPath = shot.absolutePath, isDownloaded = true, poolKey = PhotoPool.albumKey(albumId)))))
        val activity = signedIn()
        val decor = activity.window.decorView
        // the page is the first opened after the start: 照片直播, which also restores that list, stays shut
        Jobs.click(decor, "我的")
        // (the profile's H5 drawer has no page here, so the app falls back to its own 我的 page)
        Jobs.await("profile page") { "存储清理" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "存储清理")
        Jobs.await("album's row") { "1 张相机照片" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "1 张相机照片")
        Jobs.await("row chosen") { Jobs.screenTexts(decor).any { it.startsWith("清理选中 1 项 · 可释放") } }
        // The label ends with the size to be freed, so it is found by prefix; single fails if none
        // or several match.
        Jobs.click(decor, Jobs.screenTexts(decor).single { it.startsWith("清理选中 1 项 · 可释放") })
        // The confirmation opens in its own window, the last of Jobs.windows().
        Jobs.await("clean confirmation") { "确认清理" in Jobs.screenTexts(Jobs.windows().last()) }
        Jobs.click(Jobs.windows().last(), "清理")
        Jobs.await("row gone") { "暂无缓存照片" in Jobs.screenTexts(decor) }
        // Only the listed shot is deleted; the unknown file stays.
        assertFalse(shot.exists())
        assertTrue(stray.exists())
        // the album opened on 照片直播 afterwards lists none of the cleaned shots
        activity.onBackPressedDispatcher.onBackPressed()
        Jobs.click(decor, "照片直播")
        Jobs.await("album listed") { "清理相册" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "清理相册")
        Jobs.tap("进入照片直播")
        val live = ViewModelProvider(activity)[PhotoLiveViewModel::class.java]
        Jobs.await("album open") { live.selectedAlbumId.value == albumId }
        // The list is checked only once isUploading is false.
        Jobs.await("its list settled") { !live.isUploading.value }
        assertEquals(emptyList<String>(), live.items.value.map { it.filename })
    }

    @Test
    fun j24_settingsSetOnTheTransferPrefsPageHoldOverTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        val first = Jobs.start().get()
        val decor = first.window.decorView
        Jobs.click(decor, "我的")
        Jobs.tap("传输偏好")
        Jobs.await("transfer prefs page") { Jobs.shown("低配模式") }
        Jobs.toggle(decor, "低配模式")
        // background running off (and background upload with it): the keep-alive service stops; on again, it starts
        generateSequence { shadowOf(app).nextStoppedService }.count()
        generateSequence { shadowOf(app).nextStartedService }.count()
        Jobs.toggle(decor, "后台运行")
        assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        Jobs.toggle(decor, "后台运行")
        assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        Jobs.toggle(decor, "后台上传")
        ViewModelProvider(first)[PhotoLiveViewModel::class.java].setCompressLevel("sd")

        // A second start on the same application; every value below must come from what the first
        // run saved.
        val next = Jobs.start().get()
        assertTrue(next.viewModel.lowPerfMode.value)
        assertTrue(next.viewModel.backgroundRunEnabled.value)
        val live = ViewModelProvider(next)[PhotoLiveViewModel::class.java]
        assertEquals("sd", live.compressLevel.value)
        assertFalse(live.backgroundUpload.value)
    }
}
