/*
 * Hosts the app shell: a swipeable content area with three tabs and a bottom bar, plus overlays
 * for camera dialogs, the profile drawer and a full-screen sub-page picked by currentWebPage.
 * showUserDrawer and currentWebPage act as a small stack. Choosing a page in the drawer closes the
 * drawer and opens the page, and back from a page reopens the drawer. The showcase WebView is
 * mounted on the first visit to its tab and then stays in composition, with only its visible flag
 * changing. Print and photo-live content are composed only while their tab is selected.
 */
package com.torvotra.instantprint.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvotra.instantprint.R
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.closeCameraBrowse
import com.torvotra.instantprint.ui.dismissCameraReadPrompt
import com.torvotra.instantprint.ui.theme.primary

/**
 * 主界面：底部三个标签（作品集 / 打印 / 照片直播）与「我的」抽屉；左右滑动切换标签。
 * 抽屉菜单打开的子页铺在最上层，右滑或返回键回到抽屉。
 */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val photoLiveViewModel: PhotoLiveViewModel = viewModel()
    val tabs = remember { listOf(BottomNavItem.Gallery, BottomNavItem.Print, BottomNavItem.PhotoLive) }
    // Starts on index 1, the Print tab; rememberSaveable keeps the choice across activity
    // recreation.
    var selectedIndex by rememberSaveable { mutableIntStateOf(1) }
    var showUserDrawer by remember { mutableStateOf(false) }
    var currentWebPage by remember { mutableStateOf<String?>(null) }
    val currentUser by viewModel.currentUser.collectAsStateWithLifecycle()
    val liveAlbumId by photoLiveViewModel.selectedAlbumId.collectAsStateWithLifecycle()

    // The controller may be null; showcaseSubPage below is then false.
    val showcaseController = rememberShowcaseWebController(ShowcaseWebConfig.ENABLED)
    val profileController = remember(context) { ProfileWebController(context) }
    // 作品集首次切到时才挂载 WebView
    val showcaseMounted = remember { mutableStateOf(false) }
    val showcaseSubPage = showcaseController?.subPageOpen == true

    // The swipe handler is remembered per density only, so it reads the latest tab through this
    // updated state rather than the index captured when it was created.
    val currentIndex by rememberUpdatedState(selectedIndex)
    val tabSwipe = remember(density) {
        // Indices outside the tab list are ignored, e.g. -1 or 3 leave the selection unchanged.
        createMainTabSwipeHandler(density, { currentIndex }) { i -> if (i in tabs.indices) selectedIndex = i }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Box(
            Modifier
                .weight(1f)
                .pointerInput(tabSwipe) { tabSwipe(this) }
        ) {
            // Sets state during composition, once. After that the WebView is never removed, so its
            // page survives tab switches.
            if (selectedIndex == 0 && !showcaseMounted.value) showcaseMounted.value = true
            if (showcaseMounted.value) {
                ShowcaseWebScreen(
                    controller = showcaseController,
                    token = remember(currentUser) { viewModel.localStorage.getAuthToken().orEmpty() },
                    visible = selectedIndex == 0,
                    modifier = Modifier.statusBarsPadding(),
                )
            }
            // The Gallery tab falls to Unit here because its WebView is drawn above.
            when (tabs[selectedIndex]) {
                BottomNavItem.Print -> PrintScreen(viewModel, onOpenDrawer = { showUserDrawer = true })
                BottomNavItem.PhotoLive -> {
                    // 未打开相册时右下角「创建相册」；计数随本标签一起重建，回到本标签不会重开弹窗
                    var createAlbumRequest by remember { mutableIntStateOf(0) }
                    // Each tap on the button raises createAlbumRequest; PhotoLiveScreen receives
                    // the new value.
                    PhotoLiveScreen(viewModel, photoLiveViewModel, createAlbumRequest = createAlbumRequest)
                    // The create button shows only while no live album is selected.
                    if (liveAlbumId == null) FloatingActionButton(
                        onClick = { createAlbumRequest++ },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 12.dp).height(44.dp),
                        shape = RoundedCornerShape(22.dp),
                        containerColor = primary,
                        contentColor = Color.White,
                    ) { Text("创建相册", Modifier.padding(horizontal = 16.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                }
                else -> Unit
            }
        }
        // 作品集子页打开时隐藏底栏
        if (!showcaseSubPage || selectedIndex != 0) {
            // The bar is hidden only when a showcase sub-page is open and Gallery is the current
            // tab; on other tabs it always shows.
            NavigationBar(containerColor = Color.White) {
                tabs.forEachIndexed { index, item ->
                    NavigationBarItem(
                        selected = index == selectedIndex,
                        onClick = { selectedIndex = index },
                        icon = { Icon(painterResource(item.iconRes), contentDescription = null, modifier = Modifier.size(24.dp)) },
                        label = { Text(item.title, fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = primary, selectedTextColor = primary),
                    )
                }
                // The 我的 item is highlighted while the drawer is open. It opens the drawer and
                // does not change selectedIndex.
                NavigationBarItem(
                    selected = showUserDrawer,
                    onClick = { showUserDrawer = true },
                    icon = { Icon(painterResource(R.drawable.ic_nav_profile), contentDescription = null, modifier = Modifier.size(24.dp)) },
                    label = { Text("我的", fontSize = 11.sp) },
                )
            }
        }
    }

    // 相机：遥控拍摄取景页、读取卡内照片的询问与相机相册，哪个标签下都会弹出（选片池可能是打印或相册）
    val remoteShootVisible by viewModel.remoteShootVisible.collectAsStateWithLifecycle()
    val cameraReadPrompt by viewModel.cameraReadPrompt.collectAsStateWithLifecycle()
    val cameraReadPromptManual by viewModel.cameraReadPromptManual.collectAsStateWithLifecycle()
    val cameraReadSlotOptions by viewModel.cameraReadSlotOptions.collectAsStateWithLifecycle()
    val cameraBrowseRequested by viewModel.cameraBrowseRequested.collectAsStateWithLifecycle()
    // These camera overlays depend only on view-model flags, not on the selected tab.
    if (remoteShootVisible) RemoteShootPage(viewModel)
    // The dialog is shown while the prompt value is non-null. Dismissing it goes through
    // dismissCameraReadPrompt.
    cameraReadPrompt?.let { n ->
        CameraReadPromptDialog(viewModel, n, cameraReadSlotOptions, onDismiss = viewModel::dismissCameraReadPrompt, manualOpen = cameraReadPromptManual)
    }
    if (cameraBrowseRequested) CameraBrowseDialog(viewModel, onDismiss = viewModel::closeCameraBrowse)

    if (showUserDrawer) {
        // When the web drawer is unavailable it is closed and the native "home" page opens
        // instead.
        ProfileWebDrawer(
            controller = profileController,
            viewModel = viewModel,
            photoLiveViewModel = photoLiveViewModel,
            onClose = { showUserDrawer = false },
            onNavigate = { page ->
                showUserDrawer = false
                currentWebPage = page
            },
            onUnavailable = {
                showUserDrawer = false
                currentWebPage = "home"
            },
        )
        // Registered only while the drawer is shown. In Compose the handler composed latest takes
        // priority, so an open page's handler below wins over this one.
        BackHandler { showUserDrawer = false }
    }

    // Copied into a local val so the null check and the when below use one stable value.
    val page = currentWebPage
    if (page != null) {
        // Back closes the page and reopens the drawer. The home page's own onBack only clears the
        // page.
        val back = { currentWebPage = null; showUserDrawer = true }
        // Rebuilt when the sub-page flag or the controller changes. It gets setters for both the
        // page and the drawer.
        val backSwipe = remember(showcaseSubPage, showcaseController) {
            createMainBackSwipeHandler(showcaseSubPage, showcaseController, { currentWebPage = it }, { showUserDrawer = it })
        }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.White)
                .pointerInput(backSwipe) { backSwipe(this) }
        ) {
            // Unknown keys show ComingSoonScreen.
            when (page) {
                "account" -> AccountDetailScreen(viewModel, onBack = back)
                "clean" -> StorageCleanScreen(viewModel, photoLiveViewModel, onBack = back)
                "transferPrefs" -> SettingsSheet(viewModel, photoLiveViewModel, onBack = back)
                "lifecycle" -> PhotoLifecycleScreen(viewModel, onBack = back)
                "update" -> UpdateDialog(context, onDismiss = back)
                "agreement" -> AgreementSheet("用户服务协议", "考拉云传", TORVOTRA_USER_AGREEMENT, onDismiss = back)
                // 原生「我的」页：H5 抽屉不可用时进入，也承载实名认证与上传日志弹窗
                "home", "realname", "log" -> HomeScreen(
                    viewModel,
                    onBack = { currentWebPage = null },
                    onOpen = { currentWebPage = it },
                    dialog = page.takeIf { it != "home" },
                )
                else -> ComingSoonScreen(title = "敬请期待", desc = "该功能即将上线")
            }
        }
        // System back does the same as back: it closes the page and reopens the drawer.
        BackHandler { back() }
    }
}
