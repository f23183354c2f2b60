/*
 * Collects a Flow of FtpIpChangedInfo into Compose state. Each emission overwrites the state, so
 * only the latest value is kept, and readers of the state recompose.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.ui.FtpIpChangedInfo
import kotlinx.coroutines.flow.FlowCollector

//收集 ftpIpChangeInfo Flow，把每个值写入状态
private class FtpIpChangeCollector(
    private val ftpIpChangeInfo: MutableState<FtpIpChangedInfo?>
) : FlowCollector<FtpIpChangedInfo> {
    override suspend fun emit(value: FtpIpChangedInfo) {
        ftpIpChangeInfo.value = value
    }
}
