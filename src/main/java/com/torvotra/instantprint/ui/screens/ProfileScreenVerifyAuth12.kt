/*
 * Suspend function object that ignores its CoroutineScope argument and just calls
 * verifyUserWithWebAuth on the view model given at construction.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.verifyUserWithWebAuth
import kotlinx.coroutines.CoroutineScope

internal class ProfileScreenVerifyAuth12(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.verifyUserWithWebAuth()
    }
}
