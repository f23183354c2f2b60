/*
 * Mirrors each Boolean emitted by a flow into the view model's FTP camera connection state.
 */
package com.torvotra.instantprint.ui

import kotlinx.coroutines.flow.FlowCollector

class FtpCameraConnectedCollector2(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._ftpCameraConnected.value = value
    }
}
