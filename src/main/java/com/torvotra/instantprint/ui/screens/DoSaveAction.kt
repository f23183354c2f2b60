/*
 * Packages a save as a no-argument function object so it fits any () -> Unit callback slot. The
 * held context, crop rectangle, scope, state holders and onSave callback are forwarded to doSave
 * unchanged on every call.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DoSaveAction(
    private val context: Context,
    private val cropNorm: RectF,
    private val scope: CoroutineScope,
    private val isSavingDelegate: MutableState<Boolean>,
    private val srcBitmapDelegate: MutableState<Bitmap?>,
    private val rotated90Delegate: MutableState<Int>,
    private val mirroredDelegate: MutableState<Boolean>,
    private val mirroredVDelegate: MutableState<Boolean>,
    private val angleDelegate: MutableState<Float>,
    private val onSave: (String) -> Unit,
) : () -> Unit {
    /**
     * The state holders themselves are passed, not their values, so doSave can read whatever they
     * hold at call time.
     */
    override fun invoke() =
        doSave(
            context,
            cropNorm,
            scope,
            isSavingDelegate,
            srcBitmapDelegate,
            rotated90Delegate,
            mirroredDelegate,
            mirroredVDelegate,
            angleDelegate,
            onSave,
        )
}
