/*
 * Added and Removed carry an integer object handle, while the other three events are singletons
 * that carry no data.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * Vendor-specific camera events.
 */
sealed class VendorEvent {
    data class Added(val handle: Int) : VendorEvent()
    object StorageChanged : VendorEvent()
    object ObjectListDirty : VendorEvent()
    object CaptureComplete : VendorEvent()
    data class Removed(val handle: Int) : VendorEvent()
}
