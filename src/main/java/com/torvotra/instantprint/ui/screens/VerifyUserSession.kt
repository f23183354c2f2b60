/*
 * Runs the view model's web-auth user verification from a suspending context.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.verifyUserWithWebAuth

internal suspend fun verifyUserSession(viewModel: MainViewModel) {
    viewModel.verifyUserWithWebAuth()
}
