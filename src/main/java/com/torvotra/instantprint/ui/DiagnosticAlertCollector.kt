/*
 * The upload reason is built as camera-diag: followed by the alert's group id; a null emission
 * triggers nothing.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.CameraDiagnosticAlert
import kotlinx.coroutines.flow.FlowCollector

/** 收集 [CameraDiagnosticAlert]，非空时把日志自动上传到中转站。 */
internal class DiagnosticAlertCollector(private val viewModel: MainViewModel) :
    FlowCollector<CameraDiagnosticAlert?> {
    override suspend fun emit(value: CameraDiagnosticAlert?) {
        if (value != null) viewModel.autoUploadLogsToRelay("camera-diag:${value.group.id}")
    }
}
