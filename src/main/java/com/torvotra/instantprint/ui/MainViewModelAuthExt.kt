/*
 * Runs the sign-in session and the account, identity and app-config operations of MainViewModel
 * through extension functions, which share its state flows (_currentUser, _isLoading,
 * _errorMessage, _appConfig, _versionGate, _isRestoringSession) and its jobs. At startup
 * checkAutoLoginOnStartup restores a stored session, refreshes the app config and starts a
 * 30-minute server re-verification loop. A separate loop from startSnVerification compares the
 * device's Android ID with the one stored on the user. Any failed check clears _currentUser and
 * local login state. Most operations launch on viewModelScope and report through those flows, the
 * in-app log or a caller callback.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.lifecycle.viewModelScope

import com.torvotra.instantprint.data.model.LogType
import com.torvotra.instantprint.data.model.MemberType
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.data.remote.RealnameInitData
import com.torvotra.instantprint.data.remote.RealnameStatusData
import com.torvotra.instantprint.data.remote.WebCaptchaData
import com.torvotra.instantprint.util.AppConfig
import com.torvotra.instantprint.util.AppConfigPreloadManager
import com.torvotra.instantprint.util.AppLogger
import com.torvotra.instantprint.util.DeviceUtil
import com.torvotra.instantprint.util.NetworkTimeUtil
import com.torvotra.instantprint.util.VersionGateState

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Upper bound for how long the UI stays in the restoring-session state. After 10,000 ms the flag
 * is cleared even if auto-login is still running.
 */
private const val SESSION_RESTORE_TIMEOUT_MS = 10000L

/**
 * Stores the feature that asked for sign-in so the UI can show a prompt; clearLoginPrompt resets
 * it to null.
 */
fun MainViewModel.requestLogin(feature: String) {
    _loginPromptFeature.value = feature
}

fun MainViewModel.clearLoginPrompt() {
    _loginPromptFeature.value = null
}

/**
 * Cancels any earlier loop first, so repeated calls leave one device-ID check running, not
 * several.
 */
fun MainViewModel.startSnVerification() {
    snVerifyJob?.cancel()
    snVerifyJob = viewModelScope.launch {
        // 30 * 60 * 1000 = 1,800,000 ms, so the first check runs 30 minutes after start and then
        // every 30 minutes.
        delay(30 * 60 * 1000L)
        while (true) {
            try {
                verifyDeviceSn()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("MainViewModel", "SN验证异常: ${e.message}")
            }
            delay(30 * 60 * 1000L)
        }
    }
}

/**
 * Returns at once when no user is signed in. Both failing checks clear the in-memory user and
 * local login storage, leaving the app signed out.
 */
suspend fun MainViewModel.verifyDeviceSn() {
    val user = _currentUser.value ?: return

    // The tamper check runs on the IO dispatcher. The comparison below locks only on an explicit
    // true.
    val timeNow = withContext(Dispatchers.IO) {
        NetworkTimeUtil.isSystemTimeTampered()
    }
    if (timeNow == true) {
        Log.w("MainViewModel", "System time tampered!")
        _errorMessage.value = "系统时间被篡改，登录已锁定"
        _currentUser.value = null
        localStorage.logout()
        return
    }

    val currentAndroidId = DeviceUtil.getAndroidId(getApplication<Application>())

    // An ID equal to "未知" on either side, or a blank stored ID, skips the comparison, so a device
    // or account without a usable ID is never logged out by this check.
    if (currentAndroidId == "未知") return
    if (user.androidId.isBlank() || user.androidId == "未知") return

    if (user.androidId != currentAndroidId) {
        Log.w("MainViewModel", "AndroidID mismatch! Stored: ${user.androidId}, Current: $currentAndroidId")

        // The notifier gets the current and stored IDs before the session is cleared.
        feishuNotifier.sendAndroidIdAuthFailure(user, currentAndroidId, user.androidId)

        _errorMessage.value = "没有登录权限请联系客服"
        _currentUser.value = null
        localStorage.logout()
    }
}

/**
 * Auto-login runs only when no user is in memory. The finally block clears _isRestoringSession on
 * every path, including failure and cancellation.
 */
fun MainViewModel.checkAutoLoginOnStartup() {
    viewModelScope.launch {
        // 超时后解除恢复中状态
        val watchdog = launch {
            delay(SESSION_RESTORE_TIMEOUT_MS)
            _isRestoringSession.value = false
        }
        try {
            if (_currentUser.value == null) {
                val result = userRepository.autoLoginWithVerification()
                result.onSuccess { user ->
                    _currentUser.value = user
                    Log.d("MainViewModel", "Auto login user: ${user.username}, memberType: ${user.memberType}")
                    addLog("自动登录成功", LogType.SUCCESS)
                    // Refreshes config and starts the 30-minute server re-verification, both only
                    // after a successful restore.
                    refreshAppConfigAfterLogin()
                    startPeriodicVerification()
                }
                result.onFailure { e ->
                    Log.d("MainViewModel", "Auto login failed: ${e.message}")
                    AppLogger.w("[AUTH] 启动自动登录失败: ${e.message}")
                    _currentUser.value = null
                    // Local credentials are wiped only when the repository reports them as
                    // definitely invalid. Other failures, such as network errors, keep them so a
                    // later foreground restore can retry.
                    if (userRepository.isLastAuthDefinitivelyFailed()) {
                        AppLogger.w("[AUTH] 凭证已确认失效（续期与静默重登均失败），清理本地登录态")
                        userRepository.logout()
                    } else {
                        AppLogger.s("[AUTH] 非凭证失效，保留本地登录态待下次重试")
                    }
                }
            } else {
                Log.d("MainViewModel", "User already logged in, skipping auto login")
            }
        } finally {
            // Stops the watchdog so it cannot fire after the restore has finished.
            watchdog.cancel()
            _isRestoringSession.value = false
        }
    }
}

/**
 * Retries the session restore when the app returns to the foreground.
 */
fun MainViewModel.tryRestoreSessionOnForeground() {
    // Skipped while a restore is in flight or a user is already present, which prevents
    // overlapping restores.
    if (_isRestoringSession.value || _currentUser.value != null) return
    // Also skipped unless auto-login is enabled and a non-blank auth token is stored, since
    // otherwise there is nothing to restore.
    if (!localStorage.isAutoLogin() || localStorage.getAuthToken().isNullOrBlank()) return
    AppLogger.s("[AUTH] 回前台补一次登录态恢复")
    // The flag is raised before launching; checkAutoLoginOnStartup lowers it again in its finally
    // block or through its watchdog.
    _isRestoringSession.value = true
    checkAutoLoginOnStartup()
}

/**
 * Replaces any running loop. Each pass waits 30 minutes first, so no verification happens right at
 * start.
 */
fun MainViewModel.startPeriodicVerification() {
    periodicVerificationJob?.cancel()
    periodicVerificationJob = viewModelScope.launch {
        while (true) {
            delay(30 * 60 * 1000L)
            verifyUserWithWebAuth()
        }
    }
}

fun MainViewModel.stopPeriodicVerification() {
    periodicVerificationJob?.cancel()
    periodicVerificationJob = null
}

/**
 * Returns the repository result unchanged after acting on it. Success with false forces logout and
 * stops the loop; success with true reloads the stored user; a failure is only logged and keeps
 * the session.
 */
suspend fun MainViewModel.verifyUserWithWebAuth(): Result<Boolean> {
    val result = userRepository.verifyUserWithWebAuth()
    result.onSuccess { isValid ->
        if (!isValid) {
            Log.w("MainViewModel", "User verification failed, forcing logout")
            _errorMessage.value = "登录已失效，请重新登录"
            _currentUser.value = null
            userRepository.logout()
            stopPeriodicVerification()
        } else {
            // A null user from the repository leaves the current in-memory user untouched.
            val user = userRepository.getCurrentUser()
            if (user != null) {
                _currentUser.value = user
            }
            Log.d("MainViewModel", "User verification passed")
        }
    }
    result.onFailure { e ->
        Log.e("MainViewModel", "Verification error: ${e.message}")
    }
    return result
}

// ==================== 用户操作 ====================

fun MainViewModel.login(username: String, password: String): Job =
    viewModelScope.launch {
        // The loading flag is cleared in finally, so it resets on success, on a failed Result and
        // on a thrown exception.
        _isLoading.value = true
        try {
            val result = userRepository.login(username, password)
            result.onSuccess { user ->
                _currentUser.value = user

                // The login notification carries the device's Android ID read at sign-in time.
                val androidId = DeviceUtil.getAndroidId(getApplication<Application>())
                feishuNotifier.sendLoginNotification(user, androidId, isAutoLogin = false)

                addLog("登录成功", LogType.SUCCESS)
                refreshAppConfigAfterLogin()
            }.onFailure { e ->
                addLog("登录失败: ${e.message}", LogType.ERROR)
                _errorMessage.value = friendlyNetworkError(e)
            }
        } catch (e: Exception) {
            addLog("登录异常: ${e.message}", LogType.ERROR)
            // Thrown exceptions get a fixed fallback message when friendlyNetworkError gives null.
            // The Result-failure path above assigns its value as is, which may be null.
            _errorMessage.value = friendlyNetworkError(e) ?: "登录失败"
        } finally {
            _isLoading.value = false
        }
    }

// ==================== 短信验证码 ====================

fun MainViewModel.sendSmsCode(
    phone: String,
    purpose: String = "login",
    captchaId: String = "",
    captchaCode: String = "",
    onSent: (String) -> Unit = {},
    onFailed: (String) -> Unit = {}
) {
    // Every outcome, including a thrown exception, ends in exactly one of onSent or onFailed, with
    // a fallback text if no friendly message is available.
    viewModelScope.launch {
        try {
            userRepository.sendSmsCode(phone, purpose, captchaId, captchaCode)
                .onSuccess { onSent(it) }
                .onFailure { e -> onFailed(friendlyNetworkError(e) ?: "验证码发送失败") }
        } catch (e: Exception) {
            onFailed(friendlyNetworkError(e) ?: "验证码发送失败")
        }
    }
}

fun MainViewModel.fetchCaptcha(onResult: (WebCaptchaData?) -> Unit = {}) {
    viewModelScope.launch {
        // On failure the error is shown and onResult still gets null, so the caller always
        // receives a callback.
        userRepository.fetchCaptcha()
            .onSuccess { onResult(it) }
            .onFailure { _errorMessage.value = friendlyNetworkError(it); onResult(null) }
    }
}

// ==================== 注册 ====================

fun MainViewModel.register(
    name: String,
    phone: String,
    password: String,
    captchaId: String,
    captchaCode: String,
    smsCode: String,
    onResult: (User?, String?) -> Unit = { _, _ -> }
) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            // Registration does not set _currentUser. The caller gets the User through onResult
            // and can finish with completeRegistration.
            userRepository.register(name, phone, password, captchaId, captchaCode, smsCode)
                .onSuccess { user ->
                    addLog("注册成功: ${user.account}", LogType.SUCCESS)
                    onResult(user, null)
                }
                .onFailure { e ->
                    addLog("注册失败: ${e.message}", LogType.ERROR)
                    onResult(null, friendlyNetworkError(e))
                }
        } catch (e: Exception) {
            addLog("注册异常: ${e.message}", LogType.ERROR)
            onResult(null, friendlyNetworkError(e))
        } finally {
            _isLoading.value = false
        }
    }
}

fun MainViewModel.bindPhone(
    phone: String,
    smsCode: String,
    onResult: (Boolean, String?) -> Unit = { _, _ -> }
) {
    viewModelScope.launch {
        try {
            userRepository.bindPhone(phone, smsCode)
                .onSuccess {
                    addLog("手机号绑定成功", LogType.SUCCESS)
                    // Only the local phone field is updated after binding; nothing happens if no
                    // user is signed in.
                    _currentUser.value?.let { user -> _currentUser.value = user.copy(phone = phone) }
                    onResult(true, null)
                }
                .onFailure { e ->
                    addLog("手机号绑定失败: ${e.message}", LogType.ERROR)
                    onResult(false, friendlyNetworkError(e))
                }
        } catch (e: Exception) {
            addLog("手机号绑定异常: ${e.message}", LogType.ERROR)
            onResult(false, friendlyNetworkError(e))
        }
    }
}

/**
 * Finishes sign-in for a freshly registered user: stores them, refreshes config and sends the
 * login notification, with no server call here.
 */
fun MainViewModel.completeRegistration(user: User) {
    _currentUser.value = user
    refreshAppConfigAfterLogin()
    val androidId = DeviceUtil.getAndroidId(getApplication<Application>())
    feishuNotifier.sendLoginNotification(user, androidId, isAutoLogin = false)
}

/**
 * Same success and failure handling as login, but with a phone number and SMS code.
 */
fun MainViewModel.phoneLogin(phone: String, smsCode: String) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            userRepository.phoneLogin(phone, smsCode)
                .onSuccess { user ->
                    _currentUser.value = user
                    val androidId = DeviceUtil.getAndroidId(getApplication<Application>())
                    feishuNotifier.sendLoginNotification(user, androidId, isAutoLogin = false)
                    addLog("手机号登录成功", LogType.SUCCESS)
                    refreshAppConfigAfterLogin()
                }
                .onFailure { e ->
                    addLog("手机号登录失败: ${e.message}", LogType.ERROR)
                    _errorMessage.value = friendlyNetworkError(e)
                }
        } catch (e: Exception) {
            addLog("手机号登录异常: ${e.message}", LogType.ERROR)
            _errorMessage.value = friendlyNetworkError(e) ?: "手机号登录失败"
        } finally {
            _isLoading.value = false
        }
    }
}

// ==================== 支付宝授权登录 ====================

fun MainViewModel.loginWithToken(token: String, onDone: () -> Unit = {}) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            userRepository.loginWithToken(token)
                .onSuccess { user ->
                    _currentUser.value = user
                    val androidId = DeviceUtil.getAndroidId(getApplication<Application>())
                    feishuNotifier.sendLoginNotification(user, androidId, isAutoLogin = false)
                    addLog("支付宝登录成功", LogType.SUCCESS)
                    refreshAppConfigAfterLogin()
                }
                .onFailure { e ->
                    addLog("支付宝登录失败: ${e.message}", LogType.ERROR)
                    _errorMessage.value = friendlyNetworkError(e)
                }
        } catch (e: Exception) {
            addLog("支付宝登录异常: ${e.message}", LogType.ERROR)
            _errorMessage.value = friendlyNetworkError(e) ?: "支付宝登录失败"
        } finally {
            _isLoading.value = false
            // onDone runs in finally, so the caller is told the attempt ended on success, on
            // failure and on an exception.
            onDone()
        }
    }
}

fun MainViewModel.fetchAlipayAuthUrl(onResult: (Result<String>) -> Unit = {}) {
    viewModelScope.launch {
        // The Result goes to onResult unchanged; a failure is also logged and shown as the error
        // message first.
        userRepository.fetchAlipayAuthUrl().also { result ->
            result.onFailure { e ->
                addLog("获取支付宝授权链接失败: ${e.message}", LogType.ERROR)
                _errorMessage.value = friendlyNetworkError(e)
            }
        }.let(onResult)
    }
}

fun MainViewModel.fetchAlipayAuthInfo(onResult: (Result<String>) -> Unit = {}) {
    viewModelScope.launch {
        userRepository.fetchAlipayAuthInfo().also { result ->
            result.onFailure { e ->
                addLog("获取支付宝 SDK 授权串失败: ${e.message}", LogType.ERROR)
                _errorMessage.value = friendlyNetworkError(e)
            }
        }.let(onResult)
    }
}

/**
 * Passes the repository's Pair result straight through and only adds logging and the error message
 * on failure.
 */
fun MainViewModel.alipayLoginByCode(authCode: String, onResult: (Result<Pair<String, String>>) -> Unit = {}) {
    viewModelScope.launch {
        userRepository.alipayLoginByCode(authCode).also { result ->
            result.onFailure { e ->
                addLog("支付宝 SDK 授权换登录态失败: ${e.message}", LogType.ERROR)
                _errorMessage.value = friendlyNetworkError(e)
            }
        }.let(onResult)
    }
}

fun MainViewModel.setLoginError(msg: String) { _errorMessage.value = msg }

// ==================== 账号管理 ====================

fun MainViewModel.changePassword(oldPassword: String, newPassword: String, onResult: (Result<Unit>) -> Unit = {}) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            // The finally block resets the loading flag even if the repository throws. A thrown
            // exception is not turned into a Result, so onResult is then not called.
            userRepository.changePassword(oldPassword, newPassword).also { result ->
                if (result.isSuccess) addLog("密码修改成功", LogType.SUCCESS)
                result.onFailure { e ->
                    addLog("密码修改失败: ${e.message}", LogType.ERROR)
                    _errorMessage.value = friendlyNetworkError(e)
                }
            }.let { onResult(it) }
        } finally { _isLoading.value = false }
    }
}

fun MainViewModel.updatePasswordWithSms(phone: String, smsCode: String, newPassword: String, onResult: (Result<Unit>) -> Unit = {}) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            // A failure here is only logged; the error message flow is not set, so the caller must
            // show the error from onResult.
            userRepository.updatePasswordWithSms(phone, smsCode, newPassword).also { result ->
                if (result.isSuccess) addLog("短信改密成功", LogType.SUCCESS)
                result.onFailure { e ->
                    addLog("短信改密失败: ${e.message}", LogType.ERROR)
                }
            }.let { onResult(it) }
        } finally { _isLoading.value = false }
    }
}

fun MainViewModel.deleteAccount(name: String, confirmation: String, smsCode: String, password: String, onResult: (Result<Unit>) -> Unit = {}) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            userRepository.deleteAccount(name, confirmation, smsCode, password).also { result ->
                if (result.isSuccess) addLog("账号已注销", LogType.SUCCESS)
                result.onFailure { e ->
                    addLog("注销账号失败: ${e.message}", LogType.ERROR)
                    _errorMessage.value = friendlyNetworkError(e)
                }
            }.let { onResult(it) }
        } finally { _isLoading.value = false }
    }
}

// ==================== 实名认证 ====================

fun MainViewModel.getRealnameStatus(onResult: (Result<RealnameStatusData>) -> Unit = {}) {
    viewModelScope.launch {
        try {
            // Logs the verified or unverified state and forwards the Result.
            userRepository.getRealnameStatus().also { result ->
                result.onSuccess { s ->
                    addLog("实名状态: ${if (s.real_name_verified) "已认证" else "未认证"}", LogType.INFO)
                }.onFailure { e ->
                    addLog("查询实名状态失败: ${e.message}", LogType.ERROR)
                }
            }.let { onResult(it) }
        } catch (e: Exception) {
            // Thrown exceptions are wrapped as Result.failure so the caller still gets a callback.
            onResult(Result.failure(e))
        }
    }
}

fun MainViewModel.initRealnameVerify(
    realName: String,
    idCard: String,
    metaInfo: String = "",
    mode: String = "h5",
    onResult: (Result<RealnameInitData>) -> Unit = {}
) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            // Logs the certify_id returned on success so a later confirmRealnameVerify call can be
            // traced back to it.
            userRepository.initRealnameVerify(realName, idCard, metaInfo, mode).also { result ->
                result.onSuccess { d ->
                    addLog("发起实名认证成功 certifyId=${d.certify_id}", LogType.INFO)
                }.onFailure { e ->
                    addLog("发起实名认证失败: ${e.message}", LogType.ERROR)
                    _errorMessage.value = friendlyNetworkError(e)
                }
            }.let { onResult(it) }
        } finally {
            _isLoading.value = false
        }
    }
}

fun MainViewModel.confirmRealnameVerify(
    certifyId: String,
    realName: String,
    idCard: String,
    mode: String = "h5",
    onResult: (Result<RealnameStatusData>) -> Unit = {}
) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            userRepository.confirmRealnameVerify(certifyId, realName, idCard, mode).also { result ->
                result.onSuccess { s ->
                    addLog("实名认证成功", LogType.SUCCESS)
                    // The cached user is marked verified only if the server status says verified
                    // and a user is present; a successful call with an unverified status leaves it
                    // unchanged.
                    _currentUser.value?.takeIf { s.real_name_verified }?.let { u ->
                        _currentUser.value = u.copy(realNameVerified = true)
                    }
                }.onFailure { e ->
                    addLog("实名认证失败: ${e.message}", LogType.ERROR)
                    _errorMessage.value = friendlyNetworkError(e)
                }
            }.let { onResult(it) }
        } finally {
            _isLoading.value = false
        }
    }
}

fun MainViewModel.testFeishuNotification() {
    // Sends a login notification for a fixed permanent-member test user, independent of who is
    // signed in.
    val testUser = User(account = "test123", username = "testuser", memberType = MemberType.PERMANENT)
    val androidId = DeviceUtil.getAndroidId(getApplication<Application>())
    feishuNotifier.sendLoginNotification(testUser, androidId, isAutoLogin = true)
}

fun MainViewModel.logout() {
    viewModelScope.launch {
        // The user is read before logout so the logout notification can still name them.
        val user = _currentUser.value
        if (user != null) {
            val androidId = DeviceUtil.getAndroidId(getApplication<Application>())
            feishuNotifier.sendLogoutNotification(user, androidId)
        }

        userRepository.logout()
        _currentUser.value = null
        disconnect()
        // The log is cleared before the logout entry is added, so that entry is not removed.
        clearLogs()
        addLog("已退出登录", LogType.INFO)
    }
}

/**
 * Sends an exit notification and logs only when a user is signed in; otherwise it does nothing.
 */
fun MainViewModel.onAppExit() {
    val user = _currentUser.value
    if (user != null) {
        feishuNotifier.sendExitNotification(user)
        addLog("应用退出", LogType.INFO)
    }
}

fun MainViewModel.getLastLoginCredentials(): Pair<String?, String?> =
    userRepository.getLastLoginCredentials()

val MainViewModel.customerServiceWechat: String get() = userRepository.getCustomerServiceWechat()

fun MainViewModel.getGlobalVersion(): String = userRepository.getGlobalVersion()

val MainViewModel.updateLink: String get() = userRepository.getUpdateLink()

/**
 * A preloaded cached config is returned synchronously on the caller's thread. Otherwise loading
 * runs on IO and the callback is posted to the main thread by loadAppConfigInternal.
 */
fun MainViewModel.loadAppConfig(onResult: (AppConfig) -> Unit) {
    // 优先使用预加载缓存
    AppConfigPreloadManager.cachedConfig?.let {
        onResult(it)
        return
    }
    viewModelScope.launch(Dispatchers.IO) {
        loadAppConfigInternal(onResult)
    }
}


fun MainViewModel.preloadAppConfig() {
    // The configPreloading flag prevents overlapping preloads; refreshAppConfigAfterLogin polls it
    // to wait for one that is running.
    if (configPreloading) return
    configPreloading = true
    viewModelScope.launch {
        try {
            val config = AppConfigPreloadManager.preload(getApplication<Application>())
            if (config != null) {
                _appConfig.value = config
                // The version gate is checked only for a freshly loaded config, not for the local
                // fallback below.
                checkVersionGate(config)
            } else {
                // Fallback when preload returns null: the config is rebuilt from the values
                // loadAppConfigInternal last saved to local storage.
                _appConfig.value = AppConfig(
                    customerServiceWechat = localStorage.getCustomerServiceWechat(),
                    wechatQrUrl = localStorage.getWechatQrUrl(),
                    douyinQrUrl = localStorage.getDouyinQrUrl(),
                    personalCardUrl = localStorage.getPersonalCardUrl(),
                    xiaohongshuQrUrl = localStorage.getXiaohongshuQrUrl(),
                    wechatGroupQrUrl = localStorage.getWechatGroupQrUrl(),
                    latestVersion = localStorage.getGlobalVersion(),
                    downloadLink = localStorage.getUpdateLink(),
                    loginBgUrl = localStorage.getLoginBgUrl(),
                    loadingBgUrl = localStorage.getLoadingBgUrl()
                )
            }
        } finally {
            // Cleared in finally so a thrown preload does not leave the flag stuck and block later
            // preloads and the polling loop.
            configPreloading = false
        }
    }
}

/**
 * A non-blank wechatQrUrl is used as the sign that a full config is already loaded. In that case
 * only the version gate is rechecked.
 */
fun MainViewModel.refreshAppConfigAfterLogin() {
    val current = _appConfig.value
    if (current != null && current.wechatQrUrl.isNotBlank()) {
        checkVersionGate(current)
        return
    }
    viewModelScope.launch {
        // Polls every 200 ms until a running preload finishes, then reloads only if the config is
        // still missing or incomplete.
        while (configPreloading) { delay(200) }
        if (_appConfig.value == null || _appConfig.value!!.wechatQrUrl.isBlank()) {
            preloadAppConfig()
        }
    }
}

/**
 * Sets _versionGate to tooLow when the hard-coded current version is below config.minVersion, and
 * clears it otherwise.
 */
fun MainViewModel.checkVersionGate(config: AppConfig) {
    val required = config.minVersion.trim()
    // A blank minVersion or "0.0.0" means no minimum, so the gate is cleared.
    if (required.isEmpty() || required == "0.0.0") { _versionGate.value = VersionGateState(); return }
    val current = "4.3.20"
    if (!AppConfigPreloadManager.isVersionAtLeast(current, required)) {
        // Uses updateUrl when it is non-blank and falls back to downloadLink when it is null or
        // blank. For example, updateUrl = "" gives downloadLink.
        val link = config.updateUrl?.ifBlank { config.downloadLink } ?: config.downloadLink
        _versionGate.value = VersionGateState(tooLow = true, requiredVersion = required, updateUrl = link)
    } else {
        _versionGate.value = VersionGateState()
    }
}

fun MainViewModel.dismissVersionGate() {
    _versionGate.value = VersionGateState()
}

/**
 * Expects to run off the main thread; both branches switch to Dispatchers.Main before calling
 * onResult.
 */
suspend fun MainViewModel.loadAppConfigInternal(onResult: (AppConfig) -> Unit) {
    val config = AppConfigPreloadManager.preload(getApplication<Application>())

    if (config != null) {
        // A successful load is saved field by field so the local-storage fallbacks here and in
        // preloadAppConfig can rebuild the config later.
        localStorage.saveCustomerServiceWechat(config.customerServiceWechat)
        localStorage.saveGlobalVersion(config.latestVersion)
        localStorage.saveUpdateLink(config.downloadLink)
        localStorage.saveWechatQrUrl(config.wechatQrUrl)
        localStorage.saveDouyinQrUrl(config.douyinQrUrl)
        localStorage.savePersonalCardUrl(config.personalCardUrl)
        localStorage.saveXiaohongshuQrUrl(config.xiaohongshuQrUrl)
        localStorage.saveWechatGroupQrUrl(config.wechatGroupQrUrl)
        localStorage.saveLoginBgUrl(config.loginBgUrl)
        localStorage.saveLoadingBgUrl(config.loadingBgUrl)

        withContext(Dispatchers.Main) {
            onResult(config)
        }
        return
    }

    // Preload returned null, so the config is rebuilt from the last saved values, which may be
    // empty before any successful load.
    addLog("所有配置获取失败，使用本地缓存", LogType.WARNING)
    val cachedConfig = AppConfig(
        customerServiceWechat = localStorage.getCustomerServiceWechat(),
        wechatQrUrl = localStorage.getWechatQrUrl(),
        douyinQrUrl = localStorage.getDouyinQrUrl(),
        personalCardUrl = localStorage.getPersonalCardUrl(),
        xiaohongshuQrUrl = localStorage.getXiaohongshuQrUrl(),
        wechatGroupQrUrl = localStorage.getWechatGroupQrUrl(),
        latestVersion = localStorage.getGlobalVersion(),
        downloadLink = localStorage.getUpdateLink(),
        loginBgUrl = localStorage.getLoginBgUrl(),
        loadingBgUrl = localStorage.getLoadingBgUrl()
    )
    withContext(Dispatchers.Main) {
        onResult(cachedConfig)
    }
}

fun MainViewModel.isAutoLoginEnabled(): Boolean = userRepository.isAutoLoginEnabled()

// ==================== 个人信息修改 ====================

/**
 * 修改昵称
 */
fun MainViewModel.updateNickname(nickname: String) {
    viewModelScope.launch {
        // The old nickname is captured first so the change notification can report both the old
        // and the new value.
        val oldNick = _currentUser.value?.customNickname
        userRepository.updateNickname(nickname)
        // The local copy is updated and the notification sent only when a user is present. The
        // repository call's outcome is not inspected here.
        _currentUser.value?.let { user ->
            val updated = user.copy(customNickname = nickname)
            _currentUser.value = updated
            feishuNotifier.sendNicknameChangeNotification(updated, oldNick, nickname)
            addLog("昵称已修改为: $nickname", LogType.SUCCESS)
        }
    }
}

fun MainViewModel.updateAvatar(path: String) {
    viewModelScope.launch {
        userRepository.updateAvatar(path)
        _currentUser.value?.let { user ->
            _currentUser.value = user.copy(avatarPath = path)
        }
        addLog("头像已更新", LogType.SUCCESS)
    }
}

/**
 * Longest-side limit, in pixels, for uploaded avatar images.
 */
private const val AVATAR_MAX_PX = 400

/**
 * 更换头像：读取图片、按最长边不超过 [AVATAR_MAX_PX] 缩放、压缩后上传到服务器，成功后更新当前用户的头像地址。
 */
fun MainViewModel.changeAvatar(uri: Uri) {
    viewModelScope.launch {
        val compressed = withContext(Dispatchers.IO) {
            compressAvatarImage(getApplication<Application>(), uri)
        }
        // Null means the URI could not be opened or decoded, so the upload is skipped.
        if (compressed == null) {
            showToast("读取头像图片失败")
            return@launch
        }
        // A millisecond timestamp makes each upload's file name distinct.
        val fileName = "avatar_${System.currentTimeMillis()}.jpg"
        // On success the uploaded URL replaces the user's avatarPath; on failure only a log entry
        // and a toast follow.
        userRepository.uploadAvatar(compressed, fileName).onSuccess { url ->
            _currentUser.value?.let { user ->
                _currentUser.value = user.copy(avatarPath = url)
            }
            addLog("头像已更换", LogType.SUCCESS)
            showToast("头像已更新")
        }.onFailure { e ->
            addLog("头像更换失败: ${e.message}", LogType.ERROR)
            showToast(friendlyNetworkError(e))
        }
    }
}

/** 把任意相册/相机 URI 的图片压成 JPEG 字节数组，最长边不超过 [AVATAR_MAX_PX]，质量 85% */
internal suspend fun compressAvatarImage(context: Context, uri: Uri): ByteArray? =
    withContext(Dispatchers.IO) {
        // Reads the whole stream into memory and returns null if the resolver gives no stream.
        val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: return@withContext null
        // decodeByteArray returns null for data that is not a decodable image, and that null is
        // returned as is.
        val src = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return@withContext null

        val w = src.width
        val h = src.height
        // Scale factor for the longest side. For example, 4000x3000 gives 400/4000 = 0.1, so the
        // output is 400x300; 300x200 gives 1.33, which is not below 1, so the image is left as is.
        val scale = AVATAR_MAX_PX.toFloat() / maxOf(w, h).toFloat()
        val scaled = if (scale < 1f) {
            // Each side is clamped to at least 1 px, so extreme shapes stay valid. For example,
            // 4000x5 gives 400x0.5, which truncates to 0 and is then raised to 1.
            Bitmap.createScaledBitmap(src, (w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1), true)
        } else src

        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        // The source is recycled only when scaling produced a separate bitmap, after compression
        // has already read it.
        if (scaled !== src) src.recycle()
        out.toByteArray()
    }
