package com.torvotra.instantprint.ui.screens

object ProfileWebConfig {
    // Feature flag for the bundled H5 profile page.
    const val ENABLED = true

    /**
     * ProfileWebController blocks any navigation outside this bundled asset folder.
     */
    const val ASSET_URL = "file:///android_asset/webprofile/index.html"
    const val BRIDGE_NAME = "__torvotraProfile"
}
