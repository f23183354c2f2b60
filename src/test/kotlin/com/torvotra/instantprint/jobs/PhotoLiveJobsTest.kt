package com.torvotra.instantprint.jobs

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.torvotra.instantprint.stubs.BackendStub
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.PhotoLiveUploadStatus
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.createAlbum
import com.torvotra.instantprint.ui.login
import com.torvotra.instantprint.ui.saveCloudRetouchConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Photo live (J12–J14): the PhotoLiveViewModel that MainActivity makes, signed in, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhotoLiveJobsTest {

    @After
    fun finish() = Jobs.finish()

    private fun signedIn(): Pair<MainActivity, PhotoLiveViewModel> {
        val activity = Jobs.start().get()
        activity.viewModel.login(BackendStub.ACCOUNT, BackendStub.PASSWORD)
        Jobs.await("signed in") { activity.viewModel.currentUser.value != null }
        return activity to ViewModelProvider(activity)[PhotoLiveViewModel::class.java]
    }

    private fun PhotoLiveViewModel.newAlbum(name: String, cover: Uri? = null): Int {
        var id: Int? = null
        createAlbum(name, "", "2026-12-16", "", null, cover) { id = it }
        Jobs.await("album created") { id != null }
        return id!!
    }

    private fun albumPhotos(live: PhotoLiveViewModel, albumId: Int) =
        Jobs.get("${Jobs.backend}/photolive/api/v1/web/albums/$albumId/photos", live.getAuthToken())

    @Test
    fun j12_addedPhotoIsUploadedAndConfirmedInTheAlbum() {
        val (activity, live) = signedIn()
        val albumId = live.newAlbum("上传相册")
        live.loadAlbums(force = true)
        Jobs.await("album listed") { live.albums.value.any { it.id == albumId } }
        live.selectAlbum(albumId)
        val photo = Jobs.jpegFile(activity.cacheDir, "live_${System.nanoTime()}.jpg")
        live.addPhotos(listOf(Uri.fromFile(photo)))
        Jobs.await("photo read and queued") { live.items.value.any { it.filename == photo.name && !it.pendingPreview } }
        live.startUpload()
        Jobs.await("photo uploaded", 30_000) { live.items.value.any { it.filename == photo.name && it.status == PhotoLiveUploadStatus.SUCCESS } }
        assertTrue(albumPhotos(live, albumId).contains(photo.name))
    }

    @Test
    fun j13_createdAlbumCarriesItsCover() {
        val (activity, live) = signedIn()
        val cover = Jobs.jpegFile(activity.cacheDir, "cover.jpg", 0xFFCC3333.toInt())
        val albumId = live.newAlbum("婚礼现场", Uri.fromFile(cover))
        assertEquals("相册创建成功", live.toastMessage.value)
        live.loadAlbums(force = true)
        Jobs.await("album listed with its cover") {
            live.albums.value.any { it.id == albumId && it.name == "婚礼现场" && !it.coverUrl.isNullOrBlank() }
        }
    }

    @Test
    fun j14_posterIsSharedToOtherApps() {
        val (activity, live) = signedIn()
        val albumId = live.newAlbum("分享相册")
        live.sharePoster(albumId, activity)
        var shared: Intent? = null
        Jobs.await("share sheet opened") {
            shared = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            shared != null
        }
        @Suppress("DEPRECATION")
        val poster = shared!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("poster_$albumId.jpg", poster.lastPathSegment)
        assertTrue(java.io.File(activity.cacheDir, "poster_$albumId.jpg").length() > 0)
    }

    @Test
    fun j15_albumCloudRetouchSettingsReachTheAlbum() {
        val (_, live) = signedIn()
        val albumId = live.newAlbum("云修相册")
        live.selectAlbum(albumId)
        live.saveCloudRetouchConfig(albumId, enabled = true, mode = "pro", preset = "natural", paramsJson = "")
        Jobs.await("settings saved") { live.toastMessage.value == "青桉云修配置已保存" }
        val album = Jobs.get("${Jobs.backend}/photolive/api/v1/web/albums/$albumId", live.getAuthToken())
        assertTrue(album, album.contains("\"cloud_retouch_enabled\":1") && album.contains("\"cloud_retouch_mode\":\"pro\""))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun j13_photoCroppedInTheLightboxIsSavedCropped() {
        val (activity, live) = signedIn()
        val albumId = live.newAlbum("裁切相册")
        live.loadAlbums(force = true)
        Jobs.await("album listed") { live.albums.value.any { it.id == albumId } }
        Jobs.click(activity.window.decorView, "照片直播")
        live.selectAlbum(albumId)
        val photo = Jobs.jpegFile(activity.cacheDir, "crop_${System.nanoTime()}.jpg", w = 640, h = 480)
        live.addPhotos(listOf(Uri.fromFile(photo)))
        Jobs.await("photo in the album's grid") { "⋯" in Jobs.allTexts() }

        Jobs.tap("⋯")
        Jobs.await("photo menu") { "修图" in Jobs.allTexts() }
        Jobs.tap("修图")
        Jobs.await("lightbox") { "裁切" in Jobs.allTexts() }
        Jobs.tap("裁切")
        Jobs.await("crop page") { "1:1" in Jobs.allTexts() }
        Jobs.tap("1:1")
        // the page decodes the photo and lays its frame out off the test's clock
        val shown = System.currentTimeMillis()
        Jobs.await("photo drawn under its frame") { System.currentTimeMillis() - shown > 2_000 }
        Jobs.tap("应用裁切")
        Jobs.await("cropped photo in the album") { live.items.value.single { it.filename == photo.name }.uri.contains("/edited/") }
        val bytes = java.io.File(Uri.parse(live.items.value.single { it.filename == photo.name }.uri).path!!).readBytes()
        val saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(480, saved.width)
        assertEquals(480, saved.height)
    }
}
