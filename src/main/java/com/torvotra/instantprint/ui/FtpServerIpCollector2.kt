/*
 * Publishes each emitted FTP server IP to the view model and persists non-empty values.
 */
package com.torvotra.instantprint.ui

import kotlinx.coroutines.flow.FlowCollector

class FtpServerIpCollector2(private val viewModel: MainViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._ftpServerIpAddress.value = value
        if (value.isNotEmpty()) {
            val storedIp = viewModel.localStorage.getFtpServerIp()
            // The stored IP is read before saving, so an event fires only when a different IP was
            // stored previously.
            if (storedIp.isNotEmpty() && storedIp != value) {
                viewModel._ftpIpChangedEvent.emit(FtpIpChangedInfo(storedIp, value))
            }
            viewModel.localStorage.saveFtpServerIp(value)
        }
    }
}
