/*
 * Keeps the app's login state, device identity and user settings as key-value pairs in one private
 * SharedPreferences file. The user object and the user list are stored as JSON through Gson. Each
 * setter opens an editor, writes one or two keys and calls apply(), so getters see the new value
 * at once while the disk write finishes in the background. Getters supply a default when a key is
 * absent, and a few of them map older stored values or keys onto current ones. Per-account and
 * per-album values share the same file by appending the account or album id to a fixed key prefix.
 */
package com.torvotra.instantprint.data.local

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.util.AppLogger
import java.util.UUID

/**
 * 本地存储管理类
 */
class LocalStorage(private val context: Context) {
    /**
     * Every instance of this class opens the same file name in private mode, so all instances read
     * and write one shared set of keys.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("torvotra_prefs", Context.MODE_PRIVATE)
    /**
     * One Gson instance serializes and parses both the single user and the user list.
     */
    private val gson = Gson()

    /**
     * These strings are the keys actually stored on disk, so renaming one leaves any value saved
     * under the old name unreachable.
     */
    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_USER = "user"
        private const val KEY_CUSTOM_NICKNAME = "custom_nickname"  // 自定义昵称（本地化）
        private const val KEY_AVATAR_PATH = "avatar_path"  // 头像本地路径
        private const val KEY_AUTO_CONNECT = "auto_connect"  // 自动连接设置
        private const val KEY_CSV_USERS = "csv_users"  // CSV用户列表
        private const val KEY_CSV_VERSION = "csv_version"  // CSV版本号
        private const val KEY_HAS_REGISTERED = "has_registered"  // 是否已注册设备
        private const val KEY_CUSTOMER_SERVICE_WECHAT = "customer_service_wechat"  // 客服微信号
        private const val KEY_AUTO_LOGIN = "auto_login"  // 自动登录设置
        private const val KEY_LAST_ACCOUNT = "last_account"  // 最后登录账号
        private const val KEY_LAST_PASSWORD = "last_password"  // 最后登录密码
        private const val KEY_CAMERA_READ_DONT_ASK = "camera_read_dont_ask"  // 相机读取不再提示
        private const val KEY_CAMERA_READ_MODE = "camera_read_mode"
        private const val KEY_CAMERA_READ_SLOT = "camera_read_slot"
        private const val KEY_USB_CAMERA_ENABLED = "usb_camera_enabled"
        private const val KEY_USB_CONNECTION_MODE = "usb_connection_mode"
        private const val KEY_USB_DISCONNECT_VIBRATION = "usb_disconnect_vibration"
        private const val KEY_USB_STABLE_READ = "usb_stable_read"
        private const val KEY_FTP_STABLE_MODE = "ftp_stable_mode"
        private const val KEY_FTP_CHANNEL_LIMIT = "ftp_channel_limit"
        private const val KEY_BACKGROUND_RUN_ENABLED = "background_run_enabled"
        private const val KEY_PHOTO_COMPRESS_LEVEL = "photo_compress_level"
        private const val KEY_PHOTO_AUTO_UPLOAD = "photo_auto_upload"
        private const val KEY_PHOTO_BACKGROUND_UPLOAD = "photo_background_upload"
        // Joins the prefix and the id with no separator; for example, album 12 uses the key
        // photo_upload_to_retouch12.
        private fun retouchKeyForAlbum(albumId: Long) = "photo_upload_to_retouch$albumId"
        private const val KEY_NIKON_USB_POWER_HINT_SHOWN = "nikon_usb_power_hint_shown"
        private const val KEY_NIKON_MARK_UNSUPPORT_HINT_SHOWN = "nikon_mark_unsupport_hint_shown"
        private const val KEY_FTP_CAMERA_ENABLED = "ftp_camera_enabled"
        private const val KEY_CAMERA_SCAN_COUNT = "camera_scan_count"
        private const val KEY_DEVICE_UUID = "device_uuid"

        // 版本号
        private const val KEY_GLOBAL_VERSION = "global_version"
        private const val KEY_UPDATE_LINK = "update_link"
        // 自定义链接
        private const val KEY_WECHAT_QR_URL = "wechat_qr_url"
        private const val KEY_DOUYIN_QR_URL = "douyin_qr_url"
        private const val KEY_PERSONAL_CARD_URL = "personal_card_url"
        private const val KEY_XIAOHONGSHU_QR_URL = "xiaohongshu_qr_url"
        private const val KEY_WECHAT_GROUP_QR_URL = "wechat_group_qr_url"
        private const val KEY_FTP_LAST_SERVER_IP = "ftp_last_server_ip"
        private const val KEY_FTP_PREFERRED_IP = "ftp_preferred_ip"
        // 连拍直传目标相册（跨重启保持）
        private const val KEY_LIVE_CAPTURE_ALBUM_ID = "live_capture_album_id"
        private const val KEY_LIVE_CAPTURE_ALBUM_NAME = "live_capture_album_name"

        // 低配模式
        private const val KEY_LOW_PERF_MODE = "low_perf_mode"

        private const val KEY_PRINT_ANIMATION_ENABLED = "print_animation_enabled"

        private const val KEY_LOGIN_BG_URL = "login_bg_url"
        private const val KEY_LOADING_BG_URL = "loading_bg_url"
        private const val KEY_SERVER_URL = "server_url"
    }

    fun saveAuthToken(token: String) {
        // The token stays until clearAuthToken or logout removes it, and getAuthToken returns null
        // after that.
        prefs.edit().putString(KEY_AUTH_TOKEN, token).apply()
    }

    /**
     * This can only set the flag to true, and no method in this class resets it to false.
     */
    fun markRegistered() {
        prefs.edit().putBoolean(KEY_HAS_REGISTERED, true).apply()
    }

    fun hasRegistered(): Boolean {
        return prefs.getBoolean(KEY_HAS_REGISTERED, false)
    }

    fun getAuthToken(): String? {
        return prefs.getString(KEY_AUTH_TOKEN, null)
    }

    fun clearAuthToken() {
        prefs.edit().remove(KEY_AUTH_TOKEN).apply()
    }

    fun saveUser(user: User) {
        prefs.edit().putString(KEY_USER, gson.toJson(user)).apply()
    }

    fun getUser(): User? {
        // A missing key returns null without parsing. JSON that Gson cannot turn into a User is
        // caught and also returns null, so a corrupted entry is handled the same as no stored
        // user.
        return try {
            prefs.getString(KEY_USER, null)?.let {
                gson.fromJson(it, User::class.java)
            }
        } catch (e: Exception) {
            null
        }
    }

    fun clearUser() {
        prefs.edit().remove(KEY_USER).apply()
    }

    fun setAutoLogin(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_LOGIN, enabled).apply()
    }

    fun isAutoLogin(): Boolean {
        return prefs.getBoolean(KEY_AUTO_LOGIN, true)  // 默认开启自动登录
    }

    /**
     * 保存自定义昵称（本地存储）
     */
    fun setCustomNickname(nickname: String) {
        prefs.edit().putString(KEY_CUSTOM_NICKNAME, nickname).apply()
    }

    /**
     * 获取自定义昵称，如果未设置则返回null
     */
    fun getCustomNickname(): String? {
        return prefs.getString(KEY_CUSTOM_NICKNAME, null)
    }

    /**
     * 保存指定账号的头像路径（每个账号独立存储）
     */
    fun setAvatarPath(account: String, path: String) {
        // The key is the prefix, an underscore and the account; for example, account a1 uses
        // avatar_path_a1. The deprecated overloads use the bare avatar_path key, so a path saved
        // through one pair is not seen by the other.
        prefs.edit().putString("${KEY_AVATAR_PATH}_$account", path).apply()
    }

    /**
     * 获取指定账号的头像路径
     */
    fun getAvatarPath(account: String): String? {
        return prefs.getString("${KEY_AVATAR_PATH}_$account", null)
    }

    // 兼容旧版本：保存头像路径（已废弃，使用 setAvatarPath(account, path) 代替）
    @Deprecated("Use setAvatarPath(account, path) instead")
    fun setAvatarPath(path: String) {
        prefs.edit().putString(KEY_AVATAR_PATH, path).apply()
    }

    // 兼容旧版本：获取头像路径（已废弃，使用 getAvatarPath(account) 代替）
    @Deprecated("Use getAvatarPath(account) instead")
    fun getAvatarPath(): String? {
        return prefs.getString(KEY_AVATAR_PATH, null)
    }

    /**
     * 设置服务器地址
     */
    fun setServerUrl(url: String) {
        prefs.edit().putString(KEY_SERVER_URL, url).apply()
    }

    /**
     * 获取服务器地址
     */
    fun getServerUrl(): String? {
        return prefs.getString(KEY_SERVER_URL, null)
    }

    /**
     * 设置自动连接开关
     */
    fun setAutoConnect(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_CONNECT, enabled).apply()
    }

    /**
     * 获取自动连接开关
     */
    fun isAutoConnect(): Boolean {
        return prefs.getBoolean(KEY_AUTO_CONNECT, true)  // 默认开启自动连接
    }

    /**
     * 保存CSV用户列表
     */
    fun saveCsvUsers(users: List<User>) {
        prefs.edit().putString(KEY_CSV_USERS, gson.toJson(users)).apply()
    }

    /**
     * 获取CSV用户列表
     */
    fun getCsvUsers(): List<User> {
        return try {
            // A missing key falls through the elvis to an empty list, and any parse exception also
            // returns an empty list, so callers always get a non-null list.
            prefs.getString(KEY_CSV_USERS, null)?.let {
                // The TypeToken keeps the List<User> element type at runtime, which Gson needs to
                // build User objects rather than generic maps.
                val type = object : TypeToken<List<User>>() {}.type
                gson.fromJson(it, type)
            } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 保存CSV版本号
     */
    fun saveCsvVersion(version: String) {
        prefs.edit().putString(KEY_CSV_VERSION, version).apply()
    }

    /**
     * 获取CSV版本号
     */
    fun getCsvVersion(): String {
        // getString returns the given default when the key is absent, so the elvis here only
        // satisfies the nullable return type.
        return prefs.getString(KEY_CSV_VERSION, "") ?: ""
    }

    /**
     * 清除CSV数据
     */
    fun clearCsvUsers() {
        prefs.edit().remove(KEY_CSV_USERS).apply()
    }

    /**
     * 清除CSV版本号
     */
    fun clearCsvVersion() {
        prefs.edit().remove(KEY_CSV_VERSION).apply()
    }

    /**
     * Only the user and the token are removed. The remembered account and password, the device
     * UUID, the registration flag and all settings stay in place.
     */
    fun logout() {
        clearUser()
        clearAuthToken()
    }

    /**
     * 保存最后登录的账号和密码
     */
    fun saveLastLoginCredentials(account: String, password: String) {
        // Both keys go through one editor and a single apply, so they are written together.
        prefs.edit()
            .putString(KEY_LAST_ACCOUNT, account)
            .putString(KEY_LAST_PASSWORD, password)
            .apply()
    }

    /**
     * 获取最后登录的账号
     */
    fun getLastAccount(): String? {
        return prefs.getString(KEY_LAST_ACCOUNT, null)
    }

    /**
     * 获取最后登录的密码
     */
    fun getLastPassword(): String? {
        return prefs.getString(KEY_LAST_PASSWORD, null)
    }

    /**
     * 清除最后登录的账号密码
     */
    fun clearLastLoginCredentials() {
        // Both keys are removed in one apply, while the stored user and token are left as they
        // are.
        prefs.edit()
            .remove(KEY_LAST_ACCOUNT)
            .remove(KEY_LAST_PASSWORD)
            .apply()
    }
    
    /**
     * 获取或生成设备UUID
     * 优先使用ANDROID_ID，若获取失败则生成UUID并持久化
     */
    fun getOrCreateDeviceUuid(): String {
        // The first call stores an id, and every later call returns that stored value. The id
        // therefore stays fixed until the preference file is cleared, even if ANDROID_ID would now
        // return something else.
        var uuid = prefs.getString(KEY_DEVICE_UUID, null)
        if (uuid == null) {
            // 尝试从系统获取ANDROID_ID作为设备唯一标识
            uuid = getAndroidId()
            // ANDROID_ID is kept unless it equals the fallback string that getAndroidId returns or
            // is blank. In either of those cases a random UUID is generated instead.
            if (uuid == "未知" || uuid.isBlank()) {
                // 生成UUID并持久化
                uuid = UUID.randomUUID().toString()
            }
            prefs.edit().putString(KEY_DEVICE_UUID, uuid).apply()
            AppLogger.i("生成新设备UUID: $uuid")
        }
        // uuid cannot be null here, because it was either read from the preferences or assigned in
        // the branch above.
        return uuid!!
    }
    
    /**
     * 获取系统ANDROID_ID
     * 安全获取，失败返回"未知"
     */
    private fun getAndroidId(): String {
        // A null result and any exception both map to the same fallback string that
        // getOrCreateDeviceUuid checks for.
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: "未知"
        } catch (e: Exception) {
            "未知"
        }
    }
    
    /**
     * This only reads. It returns null until getOrCreateDeviceUuid has run once, and it never
     * creates an id.
     */
    fun getDeviceUuid(): String? {
        return prefs.getString(KEY_DEVICE_UUID, null)
    }

    /**
     * 保存客服微信号
     */
    fun saveCustomerServiceWechat(wechat: String) {
        prefs.edit().putString(KEY_CUSTOMER_SERVICE_WECHAT, wechat).apply()
    }

    /**
     * 设置相机读取对话框不再提示
     */
    fun setCameraReadDontAsk(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CAMERA_READ_DONT_ASK, enabled).apply()
    }

    /**
     * 获取相机读取对话框是否不再提示
     */
    fun isCameraReadDontAsk(): Boolean {
        return prefs.getBoolean(KEY_CAMERA_READ_DONT_ASK, false)
    }

    /**
     * USB 拍摄稳定读取开关（默认关闭）
     */
    fun isUsbStableReadEnabled(): Boolean {
        return prefs.getBoolean(KEY_USB_STABLE_READ, false)
    }

    fun setUsbStableReadEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_USB_STABLE_READ, enabled).apply()
    }

    /**
     * USB 拍摄断开时是否震动提醒（默认开启）
     */
    fun isUsbDisconnectVibrationEnabled(): Boolean {
        return prefs.getBoolean(KEY_USB_DISCONNECT_VIBRATION, true)
    }

    fun setUsbDisconnectVibrationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_USB_DISCONNECT_VIBRATION, enabled).apply()
    }

    /**
     * 相机读取模式，默认 auto
     */
    fun setCameraReadMode(mode: String) {
        prefs.edit().putString(KEY_CAMERA_READ_MODE, mode).apply()
    }

    fun getCameraReadMode(): String {
        // "auto" serves both as the default for an absent key and as the elvis fallback.
        return prefs.getString(KEY_CAMERA_READ_MODE, "auto") ?: "auto"
    }

    fun isNikonUsbPowerHintShown(): Boolean {
        return prefs.getBoolean(KEY_NIKON_USB_POWER_HINT_SHOWN, false)
    }

    /**
     * This flag and the Nikon mark hint flag below only go from false to true, because this class
     * has no method that resets them.
     */
    fun markNikonUsbPowerHintShown() {
        prefs.edit().putBoolean(KEY_NIKON_USB_POWER_HINT_SHOWN, true).apply()
    }

    fun isNikonMarkUnsupportedHintShown(): Boolean {
        return prefs.getBoolean(KEY_NIKON_MARK_UNSUPPORT_HINT_SHOWN, false)
    }

    fun markNikonMarkUnsupportedHintShown() {
        prefs.edit().putBoolean(KEY_NIKON_MARK_UNSUPPORT_HINT_SHOWN, true).apply()
    }

    fun setCameraScanCount(count: Int) {
        prefs.edit().putInt(KEY_CAMERA_SCAN_COUNT, count).apply()
    }

    /**
     * Returns 0 when no count has been stored.
     */
    fun getCameraScanCount(): Int {
        return prefs.getInt(KEY_CAMERA_SCAN_COUNT, 0)
    }

    /**
     * 相机预设槽位
     */
    fun setCameraReadSlot(slot: Int) {
        prefs.edit().putInt(KEY_CAMERA_READ_SLOT, slot).apply()
    }

    fun getCameraReadSlot(): Int {
        // This is the global slot. The per-album slots below use their own keys and fall back to
        // 0, not to this value.
        return prefs.getInt(KEY_CAMERA_READ_SLOT, 0)
    }

    /** 按相册记忆槽位，范围 0..2 */
    fun getAlbumCameraReadSlot(albumId: Int): Int =
        prefs.getInt("camera_read_slot_album_$albumId", 0).coerceIn(0, 2)
    /**
     * Both directions clamp to 0..2; for example, setting 5 stores 2, and a stored -1 reads back
     * as 0. The key is camera_read_slot_album_ followed by the id, with no shared default from the
     * global slot.
     */
    fun setAlbumCameraReadSlot(albumId: Int, slot: Int) {
        prefs.edit().putInt("camera_read_slot_album_$albumId", slot.coerceIn(0, 2)).apply()
    }

    /**
     * 获取客服微信号，未设置时返回默认值
     */
    fun getCustomerServiceWechat(): String {
        // An absent key yields the placeholder example_service. A stored empty string is returned
        // as it is, because the default applies only when the key is missing.
        return prefs.getString(KEY_CUSTOMER_SERVICE_WECHAT, "example_service") ?: "example_service"
    }

    // 版本号管理
    fun saveGlobalVersion(version: String) {
        // This and the following save/get pairs, up to the loading background URL, store raw
        // strings with no validation and return an empty string when nothing is saved.
        prefs.edit().putString(KEY_GLOBAL_VERSION, version).apply()
    }

    fun getGlobalVersion(): String {
        return prefs.getString(KEY_GLOBAL_VERSION, "") ?: ""
    }

    // 更新链接管理
    fun saveUpdateLink(link: String) {
        prefs.edit().putString(KEY_UPDATE_LINK, link).apply()
    }

    fun getUpdateLink(): String {
        return prefs.getString(KEY_UPDATE_LINK, "") ?: ""
    }

    // 微信二维码链接管理
    fun saveWechatQrUrl(url: String) {
        prefs.edit().putString(KEY_WECHAT_QR_URL, url).apply()
    }

    fun getWechatQrUrl(): String {
        return prefs.getString(KEY_WECHAT_QR_URL, "") ?: ""
    }

    // 抖音二维码链接管理
    fun saveDouyinQrUrl(url: String) {
        prefs.edit().putString(KEY_DOUYIN_QR_URL, url).apply()
    }

    fun getDouyinQrUrl(): String {
        return prefs.getString(KEY_DOUYIN_QR_URL, "") ?: ""
    }

    // 个人名片链接管理
    fun savePersonalCardUrl(url: String) {
        prefs.edit().putString(KEY_PERSONAL_CARD_URL, url).apply()
    }

    fun getPersonalCardUrl(): String {
        return prefs.getString(KEY_PERSONAL_CARD_URL, "") ?: ""
    }

    // 小红书二维码链接管理
    fun saveXiaohongshuQrUrl(url: String) {
        prefs.edit().putString(KEY_XIAOHONGSHU_QR_URL, url).apply()
    }

    fun getXiaohongshuQrUrl(): String {
        return prefs.getString(KEY_XIAOHONGSHU_QR_URL, "") ?: ""
    }

    // 微信群二维码链接管理
    fun saveWechatGroupQrUrl(url: String) {
        prefs.edit().putString(KEY_WECHAT_GROUP_QR_URL, url).apply()
    }

    fun getWechatGroupQrUrl(): String {
        return prefs.getString(KEY_WECHAT_GROUP_QR_URL, "") ?: ""
    }

    // 登录页背景图片URL
    fun saveLoginBgUrl(url: String) {
        prefs.edit().putString(KEY_LOGIN_BG_URL, url).apply()
    }

    fun getLoginBgUrl(): String {
        return prefs.getString(KEY_LOGIN_BG_URL, "") ?: ""
    }

    // 加载页背景图片URL
    fun saveLoadingBgUrl(url: String) {
        prefs.edit().putString(KEY_LOADING_BG_URL, url).apply()
    }

    fun getLoadingBgUrl(): String {
        return prefs.getString(KEY_LOADING_BG_URL, "") ?: ""
    }

    // 低配模式开关
    fun saveLowPerfMode(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_LOW_PERF_MODE, enabled).apply()
    }

    fun isLowPerfMode(): Boolean {
        return prefs.getBoolean(KEY_LOW_PERF_MODE, false)
    }

    // 相册打印过渡动画开关（默认开启）
    fun savePrintAnimationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_PRINT_ANIMATION_ENABLED, enabled).apply()
    }

    fun isPrintAnimationEnabled(): Boolean {
        return prefs.getBoolean(KEY_PRINT_ANIMATION_ENABLED, true)
    }

    /** 保存 USB 连接模式 */
    fun saveUsbConnectionMode(mode: UsbConnectionMode) {
        // The mode is stored as its storageValue string, which isUsbConnectionMode reads back
        // through UsbConnectionMode.fromStorage.
        prefs.edit().putString(KEY_USB_CONNECTION_MODE, mode.storageValue).apply()
    }

    /** 读取 USB 连接模式，默认直连拍摄；兼容旧的 usb_camera_enabled 布尔值 */
    fun isUsbConnectionMode(): UsbConnectionMode {
        val raw = prefs.getString(KEY_USB_CONNECTION_MODE, null)
        // A stored value that fromStorage turns into a mode wins, and the older boolean key is
        // then not consulted.
        UsbConnectionMode.fromStorage(raw)?.let { return it }
        // 兼容旧版：原 usb_camera_enabled=true 等同于直连拍摄，false 则为不启用
        return if (prefs.contains(KEY_USB_CAMERA_ENABLED)) {
            if (prefs.getBoolean(KEY_USB_CAMERA_ENABLED, true)) UsbConnectionMode.REMOTE_SHOOT else UsbConnectionMode.OFF
        } else {
            UsbConnectionMode.REMOTE_SHOOT
        }
    }

    /** FTP拍摄（无线传输）开关，默认关闭 */
    fun saveFtpCameraEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_FTP_CAMERA_ENABLED, enabled).apply()
    }

    fun isFtpCameraEnabled(): Boolean {
        return prefs.getBoolean(KEY_FTP_CAMERA_ENABLED, false)
    }

    /**
     * FTP数据通道限制，取值 0..2。
     * 未设置或超出范围时按 ftp_stable_mode 取默认值：开启=1，关闭=0。
     */
    fun getFtpChannelLimit(): Int {
        // The fallback follows the stable-mode flag: true gives 1, while false or an absent flag
        // gives 0.
        val defaultVal = if (prefs.getBoolean(KEY_FTP_STABLE_MODE, false)) 1 else 0
        // A stored value outside 0..2 also falls back; for example, a stored 7 with stable mode on
        // returns 1, and with it off returns 0.
        return prefs.getInt(KEY_FTP_CHANNEL_LIMIT, defaultVal).takeIf { it in 0..2 } ?: defaultVal
    }

    fun setFtpChannelLimit(limit: Int) {
        // require throws IllegalArgumentException for any value outside 0..2 before anything is
        // written, so the stored value stays in range when it is set through this method.
        require(limit in 0..2)
        prefs.edit().putInt(KEY_FTP_CHANNEL_LIMIT, limit).apply()
    }

    fun saveFtpPreferredIp(ip: String) {
        prefs.edit().putString(KEY_FTP_PREFERRED_IP, ip).apply()
    }

    fun getFtpPreferredIp(): String {
        return prefs.getString(KEY_FTP_PREFERRED_IP, "") ?: ""
    }

    // 后台运行开关，默认开启
    fun saveBackgroundRunEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BACKGROUND_RUN_ENABLED, enabled).apply()
    }

    fun isBackgroundRunEnabled(): Boolean {
        return prefs.getBoolean(KEY_BACKGROUND_RUN_ENABLED, true)
    }

    // 现场照片压缩档位，默认 super_hd
    fun savePhotoCompressLevel(level: String) {
        prefs.edit().putString(KEY_PHOTO_COMPRESS_LEVEL, level).apply()
    }

    fun getPhotoCompressLevel(): String {
        // The old value "original" is mapped only on read. The stored string stays "original"
        // until savePhotoCompressLevel writes a new one.
        val lvl = prefs.getString(KEY_PHOTO_COMPRESS_LEVEL, "super_hd") ?: "super_hd"
        // 兼容旧值 original → 统一为 super_hd
        return if (lvl == "original") "super_hd" else lvl
    }

    // 现场照片自动上传
    fun savePhotoAutoUpload(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_PHOTO_AUTO_UPLOAD, enabled).apply()
    }

    fun isPhotoAutoUpload(): Boolean {
        return prefs.getBoolean(KEY_PHOTO_AUTO_UPLOAD, false)
    }

    // 后台自动上传开关，默认关闭
    fun savePhotoBackgroundUpload(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_PHOTO_BACKGROUND_UPLOAD, enabled).apply()
    }

    fun isPhotoBackgroundUpload(): Boolean {
        return prefs.getBoolean(KEY_PHOTO_BACKGROUND_UPLOAD, false)
    }

    // 按相册独立保存：是否同步上传到修图间
    fun savePhotoUploadToRetouch(enabled: Boolean, albumId: Long) {
        // Each album has its own flag under retouchKeyForAlbum, so enabling it for one album does
        // not affect another.
        prefs.edit().putBoolean(retouchKeyForAlbum(albumId), enabled).apply()
    }

    fun isPhotoUploadToRetouch(albumId: Long): Boolean {
        // An album that has never been saved reads as false.
        return prefs.getBoolean(retouchKeyForAlbum(albumId), false)
    }

    // 最近一次的FTP服务器IP
    fun saveFtpServerIp(ip: String) {
        prefs.edit().putString(KEY_FTP_LAST_SERVER_IP, ip).apply()
    }

    fun getFtpServerIp(): String {
        return prefs.getString(KEY_FTP_LAST_SERVER_IP, "") ?: ""
    }

    /**
     * 保存连拍直传目标相册（持久化跨重启）；[albumId]为null或<=0时清除。
     */
    fun saveLiveCapture(albumId: Int?, albumName: String?) {
        val editor = prefs.edit()
        // Only positive ids are stored. A null, 0 or negative id removes both the id and the name
        // in the same apply.
        if (albumId != null && albumId > 0) {
            editor.putInt(KEY_LIVE_CAPTURE_ALBUM_ID, albumId)
            // A null name is saved as an empty string, which getLiveCaptureAlbumName reports as
            // null.
            editor.putString(KEY_LIVE_CAPTURE_ALBUM_NAME, albumName ?: "")
        } else {
            editor.remove(KEY_LIVE_CAPTURE_ALBUM_ID)
            editor.remove(KEY_LIVE_CAPTURE_ALBUM_NAME)
        }
        editor.apply()
    }

    /** 读取连拍直传目标相册id，未设置返回null */
    fun getLiveCaptureAlbumId(): Int? {
        // The -1 default together with the id > 0 check turns both an absent key and a
        // non-positive stored value into null.
        val id = prefs.getInt(KEY_LIVE_CAPTURE_ALBUM_ID, -1)
        return if (id > 0) id else null
    }

    /** 读取连拍直传目标相册名 */
    fun getLiveCaptureAlbumName(): String? {
        val name = prefs.getString(KEY_LIVE_CAPTURE_ALBUM_NAME, null)
        // Blank names, including the empty string saved for a null name, are returned as null.
        return if (name.isNullOrBlank()) null else name
    }


}
