package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.torvotra.instantprint.ui.PcPrinterInfo

/**
 * Holds every value the status bar needs and passes them to ConnectionStatusBarContent in this
 * exact order, with the column scope last. The Booleans and counts share types,
 * so swapping two of them still compiles but shows the wrong state.
 */
internal class ConnectionStatusBarLambda(
    private val primaryCount: Int,
    private val secondaryCount: Int,
    private val tertiaryCount: Int,
    private val connected: Boolean,
    private val printerInfo: PcPrinterInfo?,
    private val statusText: String,
    private val onClick: () -> Unit,
    private val isOnline: Boolean,
    private val isBusy: Boolean,
    private val canPrint: Boolean,
    private val hasError: Boolean,
    private val isLoading: Boolean,
    private val isVisible: Boolean,
    private val state: State<Any?>,
    private val timestamp: Long,
    private val label: String,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        ConnectionStatusBarContent(
            primaryCount,
            secondaryCount,
            tertiaryCount,
            connected,
            printerInfo,
            statusText,
            onClick,
            isOnline,
            isBusy,
            canPrint,
            hasError,
            isLoading,
            isVisible,
            state,
            timestamp,
            label,
            columnScope,
        )
    }
}
