package com.torvotra.instantprint.data.camera

/** RAW 相关选项宿主：RAW 格式被清掉时通知宿主。 */
interface CameraRawFormatHost {
    /** RAW 被清掉时回调。 */
    var onRawFormatDiscarded: ((String) -> Unit)?
}
