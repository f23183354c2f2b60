/*
 * Defines a closed set of immutable camera event records, each a data class that stores its own
 * payload plus a gen and ms pair passed into the base constructor as generation and atMillis.
 * Because the hierarchy is sealed, a when over CameraEvent can be exhaustive, and adding a
 * subclass makes such matches fail to compile until they handle it. Code that needs only the
 * metadata can read generation and atMillis on the base type without knowing the subclass. Since
 * gen and ms are primary constructor properties, they take part in each data class's equals,
 * hashCode, toString and copy.
 */
package com.torvotra.instantprint.data.camera.core.event

import com.torvotra.instantprint.data.camera.core.CameraConnectionStatusEnum

/**
 * Typed camera events.
 *
 * Every event carries two metadata fields:
 *
 * 1. [generation] — the generation counter the event was stamped with.
 *
 * 2. [atMillis] — the time in milliseconds at which the event was recorded.
 *
 * Subclasses take these as `gen` and `ms` and hand them to this base class.
 */
sealed class CameraEvent(
    val generation: Long,
    val atMillis: Long,
) {

    /**
     * The generated copy goes through the primary constructor, so copy(gen = n) also updates the
     * inherited generation, and the base and subclass values cannot drift apart.
     */
    data class UsbDeviceAttached(
        val vendorId: Int,
        val productId: Int,
        val deviceKey: String,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    /**
     * deviceKey is nullable here while UsbDeviceAttached requires one, so a consumer pairing a
     * detach with an earlier attach must handle a null key.
     */
    data class UsbDeviceDetached(
        val deviceKey: String?,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    /**
     * The event carries only a boolean, yet two events with the same flag are still unequal when
     * their gen or ms differ.
     */
    data class IpConnectivityChange(
        val connected: Boolean,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class UsbConnectivityChange(
        val connected: Boolean,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class CameraStatusChanged(
        val status: CameraConnectionStatusEnum,
        val reason: String?,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class CameraChanged(
        val vendorId: Int,
        val productId: Int,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    /**
     * The event carries metadata only, so equality between two instances rests solely on gen and
     * ms; the same holds for ObjectListChanged and ObjectListCleared.
     */
    data class CameraObjectChanged(
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class ObjectListChanged(
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    /**
     * brandNewHandles is a List, so equality compares the handles element by element and in order.
     */
    data class ObjectListChangedV5(
        val brandNewHandles: List<Int>,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class ObjectListCacheLapse(
        val reason: String,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class ObjectListCleared(
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class StorageListChanged(
        val storageIds: List<Int>,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    /**
     * storageId may be null here, unlike ActiveStorageSet, where it is non-null.
     */
    data class ActiveStorageChanged(
        val storageId: Int?,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class ActiveStorageSet(
        val storageId: Int,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    /**
     * uniqueId defaults to null but comes before gen and ms, which have no defaults, so leaving it
     * out requires naming the later arguments. For example, ObjectAdded(handle = 3, storageId = 1,
     * format = 2, gen = 7, ms = 1000) compiles, while ObjectAdded(3, 1, 2, 7, 1000) tries to put
     * the Long 7 into uniqueId and fails to compile.
     */
    data class ObjectAdded(
        val handle: Int,
        val storageId: Int,
        val format: Int,
        val uniqueId: String? = null,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class ObjectAddedV5(
        val handle: Int,
        val storageId: Int,
        val format: Int,
        val cameraSerialNumber: String,
        val source: ObjectAddedSource,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class ObjectRemoved(
        val handle: Int,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class ObjectRepeat(
        val handle: Int,
        val existingHandle: Int,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class ObjectTagged(
        val handle: Int,
        val tag: String,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class ObjectRatingChanged(
        val handle: Int,
        val rating: Int,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class AddedObjectInOtherStorage(
        val handle: Int,
        val storageId: Int,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class AddedObjectWasDiscardedByFormatFilter(
        val handle: Int,
        val format: Int,
        val formatDisplayName: String,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class MtpFailed(
        val reason: String?,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class NewCameraInfoAcquired(
        val serialNumber: String,
        val firmwareVersion: String,
        val vendorName: String,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class CoreReport(
        val type: ReportType,
        val detail: String,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class SonyConnectionModeWarning(
        val detail: String,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class SonyStorageDestWarning(
        val detail: String,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class UnknownFailure(
        val detail: String,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class ProtectedObjectFound(
        val handle: Int,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    /**
     * FailedToGetObjectData, FailedToGetObjectInfo and FailedToGetObjectThumbnail share one field
     * layout but are distinct types, so a when branch for one does not match the others.
     */
    data class FailedToGetObjectData(
        val handle: Int,
        val stage: String,
        val error: String?,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class FailedToGetObjectInfo(
        val handle: Int,
        val stage: String,
        val error: String?,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    data class FailedToGetObjectThumbnail(
        val handle: Int,
        val stage: String,
        val error: String?,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)

    /**
     * responseCode is a nullable Int, so this event can be built without any response code.
     */
    data class FailedToExecuteCommand(
        val commandName: String,
        val responseCode: Int?,
        val gen: Long,
        val ms: Long,
    ) : CameraEvent(gen, ms)
}
