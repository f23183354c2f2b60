/*
 * Drives the photo-live screens end to end under Robolectric. Each test signs in through
 * MainActivity and takes the PhotoLiveViewModel from the activity's ViewModelProvider. It then
 * mixes direct view-model calls with taps found by on-screen text, and checks the outcome in the
 * view model's state and by querying the backend over HTTP with the view model's auth token. Steps
 * are chained through Jobs.await, so each tap or call waits on the state the previous one must
 * produce. Two tests call killedMidUpload before the activity starts, so the app meets an
 * interrupted queue when it enters the album.
 */
package com.torvotra.instantprint.jobs

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebResourceRequest
import androidx.lifecycle.ViewModelProvider
import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.stubs.BackendStub
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveUploadStatus
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.createAlbum
import com.torvotra.instantprint.ui.login
import com.torvotra.instantprint.ui.screens.EditPageBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.File

/** Photo live (J12–J15): MainActivity signed in, its 照片直播 tab and the PhotoLiveViewModel it makes, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhotoLiveJobsTest {

    /**
     * JUnit calls this after each test, whether it passed or failed, and the teardown is left to
     * Jobs.finish.
     */
    @After
    fun finish() = Jobs.finish()

    /**
     * Starts MainActivity, logs in with BackendStub's account and waits for a current user. The
     * PhotoLiveViewModel is fetched with the activity as its owner, so the test's calls and the
     * activity's taps act on one shared state.
     */
    private fun signedIn(): Pair<MainActivity, PhotoLiveViewModel> {
        val activity = Jobs.start().get()
        activity.viewModel.login(BackendStub.ACCOUNT, BackendStub.PASSWORD)
        Jobs.await("signed in") { activity.viewModel.currentUser.value != null }
        return activity to ViewModelProvider(activity)[PhotoLiveViewModel::class.java]
    }

    /**
     * Creates an album through the view model and returns the id its callback reports. The await
     * does not return until that callback has run, and only then does id!! follow.
     */
    private fun PhotoLiveViewModel.newAlbum(name: String, cover: Uri? = null): Int {
        var id: Int? = null
        createAlbum(name, "", "2026-12-16", "", null, cover) { id = it }
        Jobs.await("album created") { id != null }
        return id!!
    }

    /**
     * Returns the raw body of the album's photo list. The tests only look for a file name in it,
     * so the JSON is not parsed.
     */
    private fun albumPhotos(live: PhotoLiveViewModel, albumId: Int) =
        Jobs.get("${Jobs.backend}/photolive/api/v1/web/albums/$albumId/photos", live.getAuthToken())

    /**
     * Leaves [albumId]'s uploads as an app killed mid-upload leaves them: each photo uploading in the album's list, its
     * upload task at the step given (null: before the first).
     */
    private fun killedMidUpload(albumId: Int, vararg uploads: Pair<File, String?>) {
        val app = RuntimeEnvironment.getApplication()
        // The durable store holds each photo's upload task and, when a step is given, the
        // checkpoint from which the resumed upload continues.
        val store = PhotoLiveDurableStore(app)
        val list = JSONArray()
        for ((file, step) in uploads) {
            // Ids are built from file names, so each file passed in needs a distinct name. Width
            // and height are left at 0.
            val item = PhotoLiveItem("id-${file.name}", Uri.fromFile(file).toString(), file.name, file.length(), "image/jpeg", 0, 0,
                dateTaken = 1L, status = PhotoLiveUploadStatus.UPLOADING)
            list.put(JSONObject().put("id", item.id).put("uri", item.uri).put("filename", item.filename).put("size", item.size)
                .put("status", item.status.name).put("dateTaken", item.dateTaken))
            store.updateTask(albumId, item)
            // A null step writes no checkpoint, which leaves the task as one that has not started
            // its first step.
            step?.let { store.saveCheckpoint(albumId, item.id, it, "super_hd") }
        }
        // The item list goes to a separate JSON file keyed by album id, with the same fields as
        // the item. It is written after the loop, so it holds every upload at once.
        File(app.getExternalFilesDir(null), "photo_live_items_$albumId.json").writeText(list.toString())
    }

    /** On the 照片直播 tab, taps [album]'s card: its menu (进入照片直播, 管理照片, 相册修改, …) opens. */
    private fun openAlbumCard(decor: View, album: String) {
        // Each wait keys on text: first the tab label, then the album's name, then 进入照片直播 in the
        // newest window, which is where the card's menu opens.
        Jobs.await("main screen") { "照片直播" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "照片直播")
        Jobs.await("album listed") { album in Jobs.screenTexts(decor) }
        Jobs.click(decor, album)
        Jobs.await("album's menu") { "进入照片直播" in Jobs.screenTexts(Jobs.windows().last()) }
    }

    /**
     * Only taps the menu entry. Callers wait on selectedAlbumId or on the album's screen
     * themselves.
     */
    private fun enterAlbum(decor: View, album: String) {
        openAlbumCard(decor, album)
        Jobs.click(Jobs.windows().last(), "进入照片直播")
    }

    /**
     * single throws if no item, or more than one item, has that file name, so this also checks
     * that the name is unique in the list.
     */
    private fun PhotoLiveViewModel.status(filename: String) = items.value.single { it.filename == filename }.status

    /**
     * Texts of the newest window, which is where dialogs and sheets opened by the last tap appear.
     */
    private fun topTexts() = Jobs.screenTexts(Jobs.windows().last())

    @Test
    fun j12_addedPhotoIsUploadedAndTheRoundReportedOnThePill() {
        val (activity, live) = signedIn()
        val decor = activity.window.decorView
        val albumId = live.newAlbum("上传相册")
        enterAlbum(decor, "上传相册")
        Jobs.await("album entered") { live.selectedAlbumId.value == albumId }
        val photo = Jobs.jpegFile(activity.cacheDir, "live_${System.nanoTime()}.jpg")
        live.addPhotos(listOf(Uri.fromFile(photo)))
        // pendingPreview false means the file has been read into the queue. Starting the upload
        // earlier would find nothing to send.
        Jobs.await("photo read and queued") { live.items.value.any { it.filename == photo.name && !it.pendingPreview } }
        live.startUpload()
        Jobs.await("photo uploaded", 30_000) { live.items.value.any { it.filename == photo.name && it.status == PhotoLiveUploadStatus.SUCCESS } }
        assertTrue(albumPhotos(live, albumId).contains(photo.name))
        // The pill counts one photo added this round, none already in the album and none failed.
        Jobs.await("round on the pill") { "本轮入库 1 · 相册已有 0 · 失败 0" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "本轮入库 1 · 相册已有 0 · 失败 0")
        Jobs.await("round's report") { "上传统计" in topTexts() }
        // The report repeats the round: 1 succeeded, 0 skipped as duplicates, 0 failed.
        assertTrue("成功 1 · 查重跳过 0 · 失败 0" in topTexts())
        // ending the live album stops watching the phone's gallery
        Jobs.tap("退出")
        Jobs.tap("结束直播")
        Jobs.await("album left") { live.selectedAlbumId.value == null }
        // No content observer is left on the external images URI, which shows that gallery
        // watching ended with the album.
        assertTrue(shadowOf(activity.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty())
    }

    @Test
    fun j12_failedPanelGroupsTheReasonsAndRetriesOnePhoto() {
        // one photo was in storage but not confirmed when the app was killed; the other is 11 MB that decodes as no image
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val app = RuntimeEnvironment.getApplication()
        // The album exists before sign-in, so its card is already listed when the tab opens.
        val albumId = Jobs.cloudAlbum("失败相册")
        val sent = Jobs.jpegFile(app.filesDir, "sent.jpg")
        val broken = File(app.filesDir, "broken.jpg").apply { writeBytes(ByteArray(11 * 1024 * 1024)) }
        // sent.jpg is checkpointed at UPLOADED and broken.jpg has no checkpoint. Both are marked
        // UPLOADING in the item list.
        killedMidUpload(albumId, sent to "UPLOADED", broken to null)
        val (activity, live) = signedIn()
        val decor = activity.window.decorView
        enterAlbum(decor, "失败相册")
        // Once the queue resumes after entering the album, both end failed, so the pill counts 2.
        Jobs.await("both failed, on the pill", 30_000) { "有 2 张上传失败，点此处理" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "有 2 张上传失败，点此处理")
        Jobs.await("failed panel") { "上传失败 2 张" in topTexts() }
        // One line must carry both groups: one sync failure for sent.jpg and one read failure for
        // broken.jpg. If it does not, the assertion message lists the window's texts.
        assertTrue(topTexts().toString(), topTexts().any { "同步失败 1" in it && "读取失败 1" in it })
        // Only one of the two photos is counted as retryable.
        assertTrue("可重试 1 张；额度/实名/相册满/坏片需先处理" in topTexts())
        // near picks the 重试 button beside sent.jpg, so only that photo is retried.
        Jobs.click(Jobs.windows().last(), "重试", near = "sent.jpg")
        Jobs.await("the one photo retried and uploaded", 30_000) { live.status("sent.jpg") == PhotoLiveUploadStatus.SUCCESS }
        // broken.jpg stays FAILED, which shows the retry touched one photo only.
        assertEquals(PhotoLiveUploadStatus.FAILED, live.status("broken.jpg"))
        assertTrue(albumPhotos(live, albumId).contains("sent.jpg"))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen: the photo list below the workspace's header and camera card
    fun j12_photoMenuCancelsProtectsAndRetriesOnePhotoEach() {
        val app = RuntimeEnvironment.getApplication()
        val albumId = Jobs.cloudAlbum("单张相册")
        val failed = Jobs.jpegFile(app.filesDir, "failed.jpg")
        val waiting = Jobs.jpegFile(app.filesDir, "waiting.jpg", 0xFF22AA44.toInt())
        // failed.jpg is checkpointed at UPLOADED, and waiting.jpg is checkpointed mid-upload at
        // UPLOADING.
        killedMidUpload(albumId, failed to "UPLOADED", waiting to "UPLOADING")
        val (activity, live) = signedIn()
        val decor = activity.window.decorView
        // the queue left behind resumes 0.8 s after the album opens: the list (with names) and the menu come first
        enterAlbum(decor, "单张相册")
        Jobs.await("photo grid") { "网格" in Jobs.screenTexts(decor) }
        // Tapping 网格 switches the layout. The next wait then expects file names on screen, so the
        // ⋯ buttons can be found beside them.
        Jobs.click(decor, "网格")
        Jobs.await("photo list") { "waiting.jpg" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "⋯", near = "waiting.jpg")
        Jobs.await("photo's menu") { "取消上传" in topTexts() }
        Jobs.click(Jobs.windows().last(), "取消上传")
        // Cancelling puts the photo back to PENDING instead of removing it from the list.
        Jobs.await("upload cancelled") { live.status("waiting.jpg") == PhotoLiveUploadStatus.PENDING }
        Jobs.click(decor, "⋯", near = "waiting.jpg")
        Jobs.await("photo's menu") { "保护" in topTexts() }
        Jobs.click(Jobs.windows().last(), "保护")
        // Protection is recorded on the item itself, as isProtected.
        Jobs.await("photo protected") { live.items.value.single { it.filename == "waiting.jpg" }.isProtected }
        Jobs.click(decor, "⋯", near = "failed.jpg")
        Jobs.await("photo's menu") { "重试" in topTexts() }
        Jobs.click(Jobs.windows().last(), "重试")
        Jobs.await("retried photo uploaded", 30_000) { live.status("failed.jpg") == PhotoLiveUploadStatus.SUCCESS }
        // Retrying failed.jpg does not restart waiting.jpg: it stays PENDING and never reaches the
        // album.
        assertEquals(PhotoLiveUploadStatus.PENDING, live.status("waiting.jpg"))
        val photos = albumPhotos(live, albumId)
        assertTrue(photos.contains("failed.jpg") && !photos.contains("waiting.jpg"))
    }

    @Test
    fun j13_createdAlbumCarriesItsCover() {
        val (activity, live) = signedIn()
        val decor = activity.window.decorView
        // 照片直播 with no album open: 「创建相册」 at the bottom right opens the sheet that creates one by its name
        Jobs.await("main screen") { "照片直播" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "照片直播")
        Jobs.tap("创建相册")
        // The sheet is recognised by its hint line. The same line is the anchor that tells the
        // sheet's 创建相册 button apart from the one that opened it.
        Jobs.await("create sheet") { "起个名字就能建好，其他信息之后可在相册管理里修改" in Jobs.screenTexts(decor) }
        Jobs.type(decor, "周末摄影社")
        Jobs.click(decor, "创建相册", near = "起个名字就能建好，其他信息之后可在相册管理里修改")
        // The success message may sit in any window, hence allTexts. The album's name must appear
        // on the main screen.
        Jobs.await("album created and listed") { "相册创建成功" in Jobs.allTexts() && "周末摄影社" in Jobs.screenTexts(decor) }

        val cover = Jobs.jpegFile(activity.cacheDir, "cover.jpg", 0xFFCC3333.toInt())
        val albumId = live.newAlbum("婚礼现场", Uri.fromFile(cover))
        // force reloads the list from the backend, so the cover URL checked below is the one the
        // server returns.
        live.loadAlbums(force = true)
        Jobs.await("album listed with its cover") {
            live.albums.value.any { it.id == albumId && it.name == "婚礼现场" && !it.coverUrl.isNullOrBlank() }
        }
    }

    @Test
    fun j13_managedPhotosAreListedUnderShownAndNotShown() {
        val (activity, live) = signedIn()
        val decor = activity.window.decorView
        val albumId = live.newAlbum("管理相册")
        // Selecting by id opens the album in the view model only, without going through the
        // screen.
        live.selectAlbum(albumId)
        val shown = Jobs.jpegFile(activity.cacheDir, "shown.jpg")
        val hidden = Jobs.jpegFile(activity.cacheDir, "hidden.jpg", 0xFFCC3333.toInt())
        live.addPhotos(listOf(Uri.fromFile(shown), Uri.fromFile(hidden)))
        Jobs.await("photos read") { live.items.value.count { !it.pendingPreview } == 2 }
        live.startUpload()
        Jobs.await("photos uploaded", 30_000) { live.items.value.count { it.status == PhotoLiveUploadStatus.SUCCESS } == 2 }
        // remotePhotoId is the backend's id for the uploaded photo, and the batch-status call
        // below uses it.
        val hiddenId = live.items.value.single { it.filename == "hidden.jpg" }.remotePhotoId
        // hidden from guests on the web console
        Jobs.post("${Jobs.backend}/photolive/api/v1/web/albums/$albumId/photos/batch-status", """{"photo_ids":[$hiddenId],"status":"hidden"}""", live.getAuthToken())
        // The album is left only after the upload round has ended.
        Jobs.await("upload round over") { !live.isUploading.value }
        // a category added on the edit page's 照片分类 tab: its form's request (the page's script does not run here)
        Jobs.post("${Jobs.backend}/photolive/api/v1/web/albums/$albumId/categories", """{"name":"仪式"}""", live.getAuthToken())
        // Deselecting returns the tab to its album list, where the card can be tapped.
        live.selectAlbum(null)
        openAlbumCard(decor, "管理相册")
        Jobs.click(Jobs.windows().last(), "管理照片")
        // The counts follow the backend's statuses: one photo shown, one hidden.
        Jobs.await("photo manager, its first tab chosen") { "已显示 1" in topTexts() && "未分类" in topTexts() }
        Jobs.tap("多选")
        Jobs.await("多选 offers 移动") { "移动" in topTexts() }
        Jobs.tap("未分类")
        // With 已显示 as the chosen tab, 未分类 lists only shown.jpg.
        Jobs.await("uncategorized photos listed") { live.managePhotos.value.map { it.originalName } == listOf("shown.jpg") }
        Jobs.click(Jobs.windows().last(), "已显示 1")
        Jobs.await("shown photos listed") { "1 张" in topTexts() }
        assertEquals(listOf("shown.jpg"), live.managePhotos.value.map { it.originalName })
        Jobs.click(Jobs.windows().last(), "未显示 1")
        Jobs.await("hidden photos listed") { live.managePhotos.value.map { it.originalName } == listOf("hidden.jpg") }
        assertTrue("1 张" in topTexts())
        // the shown photo moved into the category
        Jobs.click(Jobs.windows().last(), "已显示 1")
        Jobs.await("category chips") { "全部" in topTexts() && "仪式" in topTexts() }
        Jobs.tap("多选")
        // With one shown photo in the grid, the last item is shown.jpg, the photo to move.
        Jobs.tapLastGridItem()
        Jobs.tap("移动")
        Jobs.await("move dialog") { "移动照片" in topTexts() }
        Jobs.tap("仪式")
        // The wait ends once the manager's message is on screen and the backend's category list
        // reports one photo under 仪式.
        Jobs.await("photo in the category, said over the manager") {
            "已归组 1 张照片" in topTexts() && Jobs.get("${Jobs.backend}/photolive/api/v1/web/albums/$albumId/categories", live.getAuthToken()).contains("\"name\":\"仪式\",\"photo_count\":1")
        }
    }

    @Test
    fun j13_albumEditPageComesFromTheStandInWithTheLoginState() {
        val (activity, live) = signedIn()
        live.newAlbum("修改相册")
        openAlbumCard(activity.window.decorView, "修改相册")
        Jobs.click(Jobs.windows().last(), "相册修改")
        // The edit page opens in a new window that holds a WebView, and the wait ends once that
        // WebView exists.
        Jobs.await("edit page mounted") { Jobs.webView(Jobs.windows().last()) != null }
        val dialog = Jobs.windows().last()
        val webView = Jobs.webView(dialog)!!
        val url = shadowOf(webView).lastLoadedUrl
        // The shadow records the last URL loaded, which must be the backend's edit page with an
        // album id.
        assertTrue(url, url.startsWith("${Jobs.backend}/photo-album/album-edit.html?id="))
        // the WebView asks its client for the page's main frame, as a phone's does
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client must return a response for this request, and its body is read whole as UTF-8.
        val page = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!.data.readBytes().toString(Charsets.UTF_8)
        // The page must carry the edit form and a script that stores the view model's auth token
        // in localStorage.
        assertTrue(page, page.contains("<h1>相册修改</h1>") && page.contains("添加分类") && page.contains("localStorage.setItem('torvotra_token',\"${live.getAuthToken()}\")"))
        // the page tells the app its tab and its leaving through the bridge that the injected script calls
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidEdit") as EditPageBridge
        bridge.onPageChanged("info")
        Jobs.await("tab's title") { "相册信息" in Jobs.screenTexts(dialog) }
        bridge.exitEdit()
        // exitEdit closes the window, so the newest window then holds no WebView.
        Jobs.await("edit page closed") { Jobs.webView(Jobs.windows().last()) == null }
    }

    @Test
    fun j14_posterIsSharedToOtherApps() {
        val (activity, live) = signedIn()
        val decor = activity.window.decorView
        val albumId = live.newAlbum("分享相册")
        enterAlbum(decor, "分享相册")
        Jobs.await("album entered") { live.selectedAlbumId.value == albumId }
        // the header's share button (an icon) opens its menu
        Jobs.tap("分享")
        Jobs.await("share menu") { "生成海报" in topTexts() }
        Jobs.click(Jobs.windows().last(), "生成海报")
        Jobs.await("poster shown") { "分享海报" in topTexts() }
        Jobs.click(Jobs.windows().last(), "分享")
        var shared: Intent? = null
        Jobs.await("share sheet opened") {
            // generateSequence stops at the first null, so this drains the activities started so
            // far and keeps the chooser if one is among them. Other intents are discarded.
            shared = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            shared != null
        }
        @Suppress("DEPRECATION")
        val poster = shared!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("poster_$albumId.jpg", poster.lastPathSegment)
        // The file the URI names must exist in the cache directory and must not be empty.
        assertTrue(java.io.File(activity.cacheDir, "poster_$albumId.jpg").length() > 0)
    }

    @Test
    fun j15_portraitRetouchChosenInTheLiveSettingsReachesTheAlbum() {
        val (activity, live) = signedIn()
        val decor = activity.window.decorView
        val albumId = live.newAlbum("云修相册")
        enterAlbum(decor, "云修相册")
        // 直播设置 is offered on the screen of an album that has no photos yet.
        Jobs.await("empty album") { "直播设置" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "直播设置")
        Jobs.await("live settings") { "云端修图" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "云端修图")
        Jobs.await("portrait retouch offered") { "人像精修" in Jobs.screenTexts(decor) }
        Jobs.click(decor, "人像精修")
        // The album is fetched again on every call, so each wait sees its current settings.
        val album = { Jobs.get("${Jobs.backend}/photolive/api/v1/web/albums/$albumId", live.getAuthToken()) }
        // (a tap while a save is under way is ignored)
        Jobs.await("settings saved on the album") { !live.cloudRetouchSaving.value && album().contains("\"cloud_retouch_mode\":\"pro\"") }
        // automatic retouch on; then uploading for manual retouch only turns it off again
        Jobs.toggle(decor, "上传后自动修图")
        Jobs.await("automatic retouch on") {
            !live.cloudRetouchSaving.value && album().contains("\"cloud_retouch_enabled\":1") && "已开启" in Jobs.screenTexts(decor)
        }
        Jobs.toggle(decor, "仅上传至后期精修")
        Jobs.await("automatic retouch off") { album().contains("\"cloud_retouch_enabled\":0") }
        // The view model keeps the upload-to-retouch choice on.
        assertTrue(live.uploadToRetouch.value)

        // a photo retouched from the lightbox: the dialog shows the account's balance, one less after the retouch
        Jobs.tap("完成")
        live.addPhotos(listOf(Uri.fromFile(Jobs.jpegFile(activity.cacheDir, "retouch_${System.nanoTime()}.jpg"))))
        Jobs.tap("⋯")
        Jobs.tap("修图")
        Jobs.tap("云修图")
        // The backend's premium balance is read before the retouch. For example, with 5 left the
        // dialog must first show 剩余 5 张 and later 剩余 4 张.
        val left = Regex("\"premium\":(\\d+)").find(Jobs.get("${Jobs.backend}/print-service/api/v1/web/cloud-retouch/counts", live.getAuthToken()))!!
            .groupValues[1].toInt()
        Jobs.await("balance on the dialog") { "单张云端精修 · 剩余 $left 张" in Jobs.allTexts() }
        Jobs.tap("开始云修")
        // Retouching gets a longer limit. The dialog's title disappearing from every window means
        // it has closed.
        Jobs.await("retouched, dialog closed", 40_000) { Jobs.allTexts().none { "单张云端精修" in it } }
        Jobs.tap("云修图")
        // Reopened, the dialog must show the balance one lower.
        Jobs.await("one less on the dialog") { "单张云端精修 · 剩余 ${left - 1} 张" in Jobs.allTexts() }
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
        // The source is 640×480. Cropping to a square keeps the short side, so 480×480 is
        // expected.
        val photo = Jobs.jpegFile(activity.cacheDir, "crop_${System.nanoTime()}.jpg", w = 640, h = 480)
        live.addPhotos(listOf(Uri.fromFile(photo)))
        Jobs.await("photo in the album's grid") { "⋯" in Jobs.allTexts() }

        Jobs.tap("⋯")
        Jobs.await("photo menu") { "修图" in Jobs.allTexts() }
        Jobs.tap("修图")
        Jobs.await("lightbox") { "裁切" in Jobs.allTexts() }
        Jobs.tap("裁切")
        Jobs.cropToSquare()
        // The item's uri moves to an /edited/ path once the cropped copy is saved.
        Jobs.await("cropped photo in the album") { live.items.value.single { it.filename == photo.name }.uri.contains("/edited/") }
        // Reads the saved file from the path in the item's file URI.
        val bytes = java.io.File(Uri.parse(live.items.value.single { it.filename == photo.name }.uri).path!!).readBytes()
        val saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(480, saved.width)
        assertEquals(480, saved.height)
    }
}
