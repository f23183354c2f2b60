/*
 * Renders a bottom-end row of floating buttons for an album screen, switching between a normal
 * mode and a multi-select mode driven by the caller's multiSelectMode flag. In normal mode it
 * offers a scope picker and a bulk upload for items that are PENDING, have no pendingOriginal and
 * match the chosen UploadQuickScope. In multi-select mode it shows delete, visibility, save and
 * upload actions whose counts and dimming come from intersecting items with selectedIds. Selection
 * and mode state are owned by the caller and only changed through the callbacks, while uploads go
 * straight to the PhotoLiveViewModel.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotra.instantprint.R
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveUploadStatus
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.UploadQuickScope
import com.torvotra.instantprint.ui.canChangeShareVisibility
import com.torvotra.instantprint.ui.matchesQuickScope
import com.torvotra.instantprint.ui.theme.primary

/**
 * An extension on BoxScope so the row can align itself to the bottom end of the caller's Box. The
 * composable holds no selection state of its own. Only the dropdown's expanded flag lives here.
 */
@Composable
internal fun BoxScope.AlbumFloatingActions(
    multiSelectMode: Boolean,
    items: List<PhotoLiveItem>,
    selectedIds: Set<String>,
    viewModel: PhotoLiveViewModel,
    onMultiSelectModeChange: (Boolean) -> Unit,
    onSelectedIdsChange: (Set<String>) -> Unit,
    onDeleteConfirm: () -> Unit,
    onVisibilityOptions: () -> Unit,
    onSave: () -> Unit,
    uploadScope: UploadQuickScope,
    onUploadScopeChange: (UploadQuickScope) -> Unit
) {
    Row(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The scope picker and quick upload appear only outside multi-select mode. There,
        // selection-based actions take over.
        if (!multiSelectMode) {
            // Uploadable means not pendingOriginal, status PENDING and matching the current scope.
            // The same three-part test is repeated for the menu counts and for multi-select
            // uploads, so a change to it must be made in all three places.
            val uploadableItems = items.filter {
                !it.pendingOriginal && it.status == PhotoLiveUploadStatus.PENDING && it.matchesQuickScope(uploadScope)
            }
            // When no item matches the current scope, both the upload button and the scope picker
            // are hidden. A different scope can then only be chosen through onUploadScopeChange
            // from elsewhere.
            if (uploadableItems.isNotEmpty()) {
                // The remembered flag is tied to this branch's position in composition. If the
                // branch leaves composition because uploadableItems empties or multi-select
                // starts, the menu comes back closed.
                var expanded by remember { mutableStateOf(false) }
                // The Box wraps only the picker button, so the DropdownMenu anchors to that button
                // rather than to the whole row.
                Box(contentAlignment = Alignment.TopStart) {
                    FloatingActionButton(
                        onClick = { expanded = true },
                        modifier = Modifier.height(36.dp),
                        shape = RoundedCornerShape(18.dp),
                        containerColor = Color(0xFF6B7280),
                        contentColor = Color.White
                    ) {
                        Row(modifier = Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(uploadScope.label, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                            Icon(painterResource(R.drawable.workspace_keyboard_arrow_down), contentDescription = "上传范围", modifier = Modifier.size(14.dp))
                        }
                    }
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        // Each scope entry shows how many items would qualify under it, counted
                        // against the full items list rather than uploadableItems. For example,
                        // with three pending items of which two match a scope, that entry shows a
                        // count of 2.
                        UploadQuickScope.entries.forEach { scope ->
                            val count = items.count {
                                !it.pendingOriginal && it.status == PhotoLiveUploadStatus.PENDING && it.matchesQuickScope(scope)
                            }
                            DropdownMenuItem(
                                text = { Text("${scope.label}（$count）", fontSize = 13.sp) },
                                onClick = { onUploadScopeChange(scope); expanded = false }
                            )
                        }
                    }
                }
                FloatingActionButton(
                    onClick = {
                        viewModel.startUpload(onlyItemIds = uploadableItems.map { it.id }.toSet())
                    },
                    modifier = Modifier.height(36.dp),
                    shape = RoundedCornerShape(18.dp),
                    containerColor = primary,
                    contentColor = Color.White
                ) {
                    Text(
                        "上传 ${uploadableItems.size}",
                        modifier = Modifier.padding(horizontal = 12.dp),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        // The click lambda captures multiSelectMode as it was at composition, so the if-check sees
        // the old value. The selection is cleared only when leaving multi-select, for example true
        // becomes false and then emptySet is sent.
        FloatingActionButton(
            onClick = {
                onMultiSelectModeChange(!multiSelectMode)
                if (multiSelectMode) onSelectedIdsChange(emptySet())
            },
            modifier = Modifier.size(36.dp),
            shape = CircleShape,
            containerColor = if (multiSelectMode) Color(0xFF6B7280) else primary,
            contentColor = Color.White
        ) {
            Icon(
                painterResource(R.drawable.workspace_checklist),
                contentDescription = if (multiSelectMode) "退出多选" else "多选",
                modifier = Modifier.size(17.dp)
            )
        }
        if (multiSelectMode) {
            // Counting through items instead of taking selectedIds.size ignores ids that are no
            // longer in the list. For example, selectedIds {a, b, x} with items a and b gives 2.
            val selectedCount = items.count { selectedIds.contains(it.id) }
            // Selected items that also pass the PENDING, non-pendingOriginal test. This count
            // drives the enabled look and label of the upload-all button.
            val selectedLocalCount = items.count { selectedIds.contains(it.id) && !it.pendingOriginal && it.status == PhotoLiveUploadStatus.PENDING }
            val hasSelection = selectedCount > 0
            val hasLocalSelection = selectedLocalCount > 0
            // A selection counts as eligible if canChangeShareVisibility returns true for at least
            // one selected item with either boolean argument.
            val hasVisibleSelection = items.any { it.id in selectedIds && (canChangeShareVisibility(it, true) || canChangeShareVisibility(it, false)) }
            // The dimmed 0.5-alpha colour reflects hasSelection, but the click still calls
            // onDeleteConfirm whatever the selection.
            FloatingActionButton(
                onClick = onDeleteConfirm,
                modifier = Modifier.height(36.dp),
                shape = RoundedCornerShape(18.dp),
                containerColor = if (hasSelection) Color(0xFFDC2626) else Color(0xFFDC2626).copy(0.5f),
                contentColor = Color.White
            ) {
                Row(modifier = Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(R.drawable.workspace_delete), contentDescription = "删除", modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(3.dp))
                    Text(if (hasSelection) "删除 $selectedCount" else "删除", fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Unlike delete and save, this click is gated, so onVisibilityOptions runs only when
            // some selected item passes the visibility check.
            FloatingActionButton(
                onClick = { if (hasVisibleSelection) onVisibilityOptions() },
                modifier = Modifier.height(36.dp),
                shape = RoundedCornerShape(18.dp),
                containerColor = if (hasVisibleSelection) Color(0xFFD97706) else Color(0xFFD97706).copy(0.5f),
                contentColor = Color.White
            ) {
                Row(modifier = Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(R.drawable.workspace_brand_family), contentDescription = "修改家庭权限", modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(3.dp))
                    Text("可见性", fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Same dimming rule as delete. onSave is called on every click and gets no selection
            // from here.
            FloatingActionButton(
                onClick = onSave,
                modifier = Modifier.height(36.dp),
                shape = RoundedCornerShape(18.dp),
                containerColor = if (hasSelection) Color(0xFF059669) else Color(0xFF059669).copy(0.5f),
                contentColor = Color.White
            ) {
                Row(modifier = Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(R.drawable.workspace_save), contentDescription = "保存", modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(3.dp))
                    Text(if (hasSelection) "保存 $selectedCount" else "保存", fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Starts one upload per qualifying selected item, then clears the selection and leaves
            // multi-select. With no qualifying items the loop does nothing and the click only
            // exits the mode.
            FloatingActionButton(
                onClick = {
                    items.filter { it.id in selectedIds && !it.pendingOriginal && it.status == PhotoLiveUploadStatus.PENDING }.forEach { viewModel.startUpload(it.id) }
                    onSelectedIdsChange(emptySet())
                    onMultiSelectModeChange(false)
                },
                modifier = Modifier.height(36.dp),
                shape = RoundedCornerShape(18.dp),
                containerColor = if (hasLocalSelection) primary else primary.copy(0.5f),
                contentColor = Color.White
            ) {
                Text(
                    if (hasLocalSelection) "上传全部 $selectedLocalCount" else "上传全部",
                    modifier = Modifier.padding(horizontal = 12.dp),
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
