/*
 * Holds the helpers and event handlers for a login screen, with no state of their own: each reads
 * or writes only the Compose state holder passed to it, so the caller owns every value. A login
 * tap passes through onLoginClick, which refuses while a login is pending or the agreement is
 * unticked, then sets loading, counts the attempt and calls the model's login. Dialog handlers
 * flip Boolean flags for registration and agreement, while AgreementTarget records which document
 * to show. applyFadeSlide copies animated alpha and offset into a graphics layer.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.torvotra.instantprint.data.model.User
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.components.Toast
import com.torvotra.instantprint.ui.completeRegistration
import com.torvotra.instantprint.ui.login

/**
 * Each accessor below only reads or writes the holder's value, so helpers with different names,
 * such as isLoading and isBusy, behave the same on any Boolean holder.
 */
private fun readEmail(state: MutableState<String>): String = state.value

private fun readPassword(state: MutableState<String>): String = state.value

private fun isPasswordVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setPasswordVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Counters use MutableIntState and its intValue, which holds a primitive int rather than a boxed
 * one.
 */
private fun readAttempts(state: MutableIntState): Int = state.intValue

private fun writeAttempts(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun isRegistering(state: MutableState<Boolean>): Boolean = state.value

private fun setRegistering(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAgreementShown(state: MutableState<Boolean>): Boolean = state.value

private fun setAgreementShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAgreed(state: MutableState<Boolean>): Boolean = state.value

private fun setAgreed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAgreementTarget(state: MutableState<AgreementTarget?>): AgreementTarget? = state.value

private fun writeAgreementTarget(state: MutableState<AgreementTarget?>, target: AgreementTarget?) {
    state.value = target
}

private fun readUser(state: State<User>): User = state.value

private fun readTitle(state: State<String>): String = state.value

private fun readProgress(state: State<Float>): Float = state.value

private fun writeDraft(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readDraft(state: MutableState<String>): String = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBlend(state: State<Float>): Float = state.value

private fun readElevation(state: State<Float>): Float = state.value

private fun readAlpha(state: State<Float>): Float = state.value

private fun readOffsetY(state: State<Float>): Float = state.value

/**
 * Called from a graphicsLayer block, these reads occur at layer time, so each animation frame
 * updates the layer without recomposing the content.
 */
internal fun applyFadeSlide(alpha: State<Float>, offsetY: State<Float>, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = readAlpha(alpha)
    graphicsLayer.translationY = readOffsetY(offsetY)
}

/**
 * The whole value is replaced with the field's latest text, with no trimming or checks, so login
 * receives exactly what was typed.
 */
internal fun onEmailChange(state: MutableState<String>, it: String) {
    writeEmailValue(state, it)
}

internal fun onPasswordChange(state: MutableState<String>, it: String) {
    writePasswordValue(state, it)
}

private fun writeEmailValue(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writePasswordValue(state: MutableState<String>, s: String) {
    state.value = s
}

@Composable
internal fun PasswordVisibilityButton(state: MutableState<Boolean>) {
    // The icon and its description read the same flag the click flips, so while the password is
    // visible the icon is VisibilityOff, naming what the next tap does.
    IconButton(onClick = { setPasswordVisible(state, !isPasswordVisible(state)) }) {
        Icon(
            imageVector = if (isPasswordVisible(state)) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (isPasswordVisible(state)) "隐藏密码" else "显示密码",
            tint = Color(0xFF8E8E93)
        )
    }
}

internal fun onLoginClick(
    context: Context,
    model: MainViewModel,
    loading: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    attempts: MutableIntState,
    email: MutableState<String>,
    password: MutableState<String>
) {
    // A repeated tap while a login is in flight is ignored, so at most one login call runs per
    // loading cycle; loading is cleared when that call has ended, however quickly it answers.
    if (isLoading(loading)) return
    // The agreement is checked before loading is set, so a refused tap leaves loading false and
    // attempts unchanged, and the user can tap again after ticking.
    if (!agreedOrHint(context, agreed)) return
    setLoading(loading, true)
    // This counts logins started, not failed: from 2, a tap that passes both checks makes it 3
    // before login answers.
    writeAttempts(attempts, readAttempts(attempts) + 1)
    // Email and password are read once at tap time, so edits made while the call is pending do not
    // reach it.
    model.login(readEmail(email), readPassword(password)).invokeOnCompletion { setLoading(loading, false) }
}

/** Whether the agreement is ticked; when not, the hint to tick it is shown (every sign-in asks it first). */
internal fun agreedOrHint(context: Context, agreed: MutableState<Boolean>): Boolean =
    isAgreed(agreed).also { if (!it) Toast.makeText(context, "请先阅读并同意《用户服务协议》和《隐私政策》", Toast.LENGTH_SHORT).show() }

internal fun toggleAgreed(state: MutableState<Boolean>) {
    setAgreed(state, !isAgreed(state))
}

/**
 * Both documents share one nullable holder, so at most one is selected at a time and null means
 * none.
 */
internal fun showUserAgreement(state: MutableState<AgreementTarget?>) {
    writeAgreementTarget(state, AgreementTarget.USER_AGREEMENT)
}

internal fun showPrivacyPolicy(state: MutableState<AgreementTarget?>) {
    writeAgreementTarget(state, AgreementTarget.PRIVACY_POLICY)
}

internal fun showAgreementDialog(state: MutableState<Boolean>) {
    setAgreementShown(state, true)
}

internal fun showRegistrationDialog(state: MutableState<Boolean>) {
    setRegistering(state, true)
}

internal fun hideRegistrationDialog(state: MutableState<Boolean>) {
    setRegistering(state, false)
}

/**
 * The registration flag is cleared before the user reaches the model, so the dialog closes
 * whatever completeRegistration then does.
 */
internal fun onRegistrationComplete(model: MainViewModel, state: MutableState<Boolean>, user: User) {
    setRegistering(state, false)
    model.completeRegistration(user)
}

internal fun hideAgreementDialog(state: MutableState<Boolean>) {
    setAgreementShown(state, false)
}

/**
 * Resetting to null deselects both documents; a later showUserAgreement or showPrivacyPolicy
 * selects one again.
 */
internal fun clearAgreementTarget(state: MutableState<AgreementTarget?>) {
    writeAgreementTarget(state, null)
}

/**
 * Names the two documents a selection can point to; the holder's null stands for no selection.
 */
internal enum class AgreementTarget {
    USER_AGREEMENT,
    PRIVACY_POLICY
}
