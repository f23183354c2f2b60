package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.torvotra.instantprint.ui.components.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun getFrame(state: MutableState<RectF>) = state.value

private fun getSrcBitmap(state: MutableState<Bitmap?>) = state.value

private fun getSize(state: MutableState<Size>) = state.value

private fun setSize(state: MutableState<Size>, size: Size) {
    state.value = size
}

private fun getRatio(state: MutableState<CropRatio>) = state.value

private fun getRotation(state: MutableState<Int>) = state.value

private fun setRotation(state: MutableState<Int>, rotation: Int) {
    state.value = rotation
}

private fun getMirrorH(state: MutableState<Boolean>) = state.value

private fun setMirrorH(state: MutableState<Boolean>, mirrorH: Boolean) {
    state.value = mirrorH
}

private fun getMirrorV(state: MutableState<Boolean>) = state.value

private fun setMirrorV(state: MutableState<Boolean>, mirrorV: Boolean) {
    state.value = mirrorV
}

private fun getAngle(state: MutableState<Float>) = state.value

private fun setAngle(state: MutableState<Float>, angle: Float) {
    state.value = angle
}

private fun getIsSaving(state: MutableState<Boolean>) = state.value

private fun setIsSaving(state: MutableState<Boolean>, isSaving: Boolean) {
    state.value = isSaving
}

private fun getShowDialog(state: MutableState<Boolean>) = state.value

private fun setShowDialog(state: MutableState<Boolean>, showDialog: Boolean) {
    state.value = showDialog
}

private fun getPreviewBitmap(state: MutableState<Bitmap?>) = state.value

private fun getDisplayBitmap(state: MutableState<Bitmap?>) = state.value

private fun selectRatio(
    image: RectF,
    bounds: RectF,
    minSize: Float,
    ratioState: MutableState<CropRatio>,
    frameState: MutableState<RectF>,
    ratio: CropRatio
) {
    setRatio(ratioState, ratio)
    val widthHeight = when (ratio) {
        CropRatio.FREE -> null
        // ORIGINAL uses the image's own width/height, e.g. 4000×3000 gives 1.333; a zero-sized
        // image yields null instead of dividing by zero.
        CropRatio.ORIGINAL -> if (image.width() > 0f && image.height() > 0f) image.width() / image.height() else null
        else -> ratio.widthHeight
    }
    // The frame is reshaped only when a ratio applies and both the bounds and the current frame
    // have width, so FREE or an unmeasured layout only records the chosen ratio.
    if (widthHeight != null && bounds.width() > 0f && getFrame(frameState).width() > 0f) {
        setFrame(frameState, frameWithRatio(getFrame(frameState), widthHeight, bounds, minSize))
    }
}

private fun resetAll(
    image: RectF,
    frameState: MutableState<RectF>,
    ratioState: MutableState<CropRatio>,
    rotationState: MutableState<Int>,
    mirrorHState: MutableState<Boolean>,
    mirrorVState: MutableState<Boolean>,
    angleState: MutableState<Float>
) {
    // With an unmeasured image the frame becomes an empty RectF rather than a zero-sized copy.
    setFrame(frameState, if (image.width() > 0f && image.height() > 0f) RectF(image) else RectF())
    setRatio(ratioState, CropRatio.FREE)
    setRotation(rotationState, 0)
    setMirrorH(mirrorHState, false)
    setMirrorV(mirrorVState, false)
    setAngle(angleState, 0f)
}

private fun doSave(
    context: Context,
    frame: RectF,
    scope: CoroutineScope,
    isSavingState: MutableState<Boolean>,
    srcBitmapState: MutableState<Bitmap?>,
    rotationState: MutableState<Int>,
    mirrorHState: MutableState<Boolean>,
    mirrorVState: MutableState<Boolean>,
    angleState: MutableState<Float>,
    onSave: (String) -> Unit
) {
    // A second tap while a save is running does nothing, so only one save runs at a time.
    if (getIsSaving(isSavingState)) return
    if (getSrcBitmap(srcBitmapState) == null) {
        Toast.makeText(context, "图片还没加载好，请稍后再试", 0).show()
        return
    }

    // The flag is set before the coroutine starts, so the guard above already sees it on an
    // immediate second tap.
    setIsSaving(isSavingState, true)
    // The crop and transform values are copied now, so edits made while the save runs do not
    // change the saved image.
    val cropForSave = RectF(frame)
    val rotateForSave = getRotation(rotationState)
    val mirrorHForSave = getMirrorH(mirrorHState)
    val mirrorVForSave = getMirrorV(mirrorVState)
    val angleForSave = getAngle(angleState)
    scope.launch {
        // URI of the saved image, or null if saving failed
        val uri = withContext(Dispatchers.IO) {
            newUri(cropForSave, rotateForSave, mirrorHForSave, angleForSave, mirrorVForSave, srcBitmapState, context)
        }
        // The flag is cleared before the outcome is reported, so saving is possible again after
        // both success and failure.
        setIsSaving(isSavingState, false)
        if (uri != null) {
            Toast.makeText(context, "已替换当前照片", 0).show()
            onSave(uri)
        } else {
            Toast.makeText(context, "保存失败，请重试", 0).show()
        }
    }
}

private fun showDialogIfNotSaving(isSavingState: MutableState<Boolean>, dialogState: MutableState<Boolean>) {
    // The dialog is not shown while a save is in progress.
    if (!getIsSaving(isSavingState)) {
        setShowDialog(dialogState, true)
    }
}

private fun hideDialog(state: MutableState<Boolean>) {
    setShowDialog(state, false)
}

@Composable
private fun CloseButton(state: MutableState<Boolean>) {
    val onClick: () -> Unit = remember { { hideDialog(state) } }
    TextButton(
        onClick = onClick,
        content = { Text("取消", color = Color(0xFF555555)) },
    )
}

@Composable
private fun DismissButton(onClose: () -> Unit, state: MutableState<Boolean>) {
    // Keyed on onClose so the click handler calls the current callback after recomposition.
    val onClick: () -> Unit = remember(onClose) { { hideDialog(state); onClose() } }
    TextButton(
        onClick = onClick,
        content = { Text("不保存，关闭", color = Color(0xFFE53935)) },
    )
}
