package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.ActionRetryType
import com.torvotra.instantprint.data.camera.core.EventObjectHandlePolicy
import com.torvotra.instantprint.data.camera.core.FujiCheckEventAction
import com.torvotra.instantprint.data.camera.core.PanasonicCheckEventAction
import com.torvotra.instantprint.data.camera.core.PtpActionContext
import com.torvotra.instantprint.data.camera.core.PtpCommand
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpPacket
import com.torvotra.instantprint.data.camera.core.VendorEvent

class WotuCameraManager :
  CameraManager, CameraBrowseCapability, CameraLiveViewCapability, CameraPhotoCallbackHost,
  CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

  /**
   * Stays UNKNOWN until set. Until then, events go through handleForEvent without the Sony
   * filters.
   */
  private var currentBrand: CameraBrand = CameraBrand.UNKNOWN

  // Nikon 空闲心跳状态：最近一次收到事件的时间与一次性自愈标记。
  private var lastNikonEventAt: Long = 0L
  private var nikonIdleHealed: Boolean = false

  private lateinit var sync: PtpCommandExecutor

  /**
   * 尽力而为发送一条命令（不重试）：成功记 "OK"，失败记 "name: 忽略失败 io=.. resp=.."，
   * 只记日志不报错。
   */
  private suspend fun bestEffort(
    ctx: PtpActionContext,
    name: String,
    opcode: Int,
    params: IntArray,
    data: ByteArray? = null,
  ) {
    val result =
      ctx.sync.execute(
        PtpCommand(
          name = name,
          opcode = opcode,
          params = params,
          data = data,
          retryType = ActionRetryType.DONT_RETRY,
        )
      )
    val tag =
      when {
        result.isSuccess -> "OK"
        else -> "忽略失败 io=${result.io} resp=${result.responseCode?.let { "0x" + it.toString(16) }}"
      }
    log("$name: $tag")
  }

  /**
   * 把一条入站事件按品牌分流：富士/松下走各自的 CheckEventAction.classify 判定；
   * 其余品牌（SONY 先过滤移除/属性变化/拍摄完成事件）按事件码取新对象句柄后派发。
   */
  private fun handleEvent(event: PtpPacket) {
    // 只处理事件包（type 4）
    if (event.type != 4) return
    if (currentBrand == CameraBrand.SONY) {
      val hex =
        event.payload.take(16).joinToString(" ") { b ->
          "%02X".format(b.toInt() and 0xFF)
        }
      // Only the first 16 bytes are logged; the trailing ellipsis shows the payload was cut.
      val more = if (event.payload.size > 16) " …" else ""
      log("事件已接收: 0x${event.code.toString(16)} len=${event.payload.size} payload=[$hex$more]")
    } else {
      log("事件已接收: 0x${event.code.toString(16)}")
    }
    // 收到事件即重置 Nikon 闲置基线与自愈标记。
    lastNikonEventAt = System.currentTimeMillis()
    nikonIdleHealed = false
    when (currentBrand) {
      CameraBrand.FUJIFILM, CameraBrand.PANASONIC -> {
        // 载荷解析为参数后交给厂商 classify 判定，新对象句柄再用 dispatchHandle 派发。
        val params = event.payload.toIntParams()
        val vendorEvent =
          if (currentBrand == CameraBrand.FUJIFILM) {
            FujiCheckEventAction(event.code, params).classify()
          } else {
            PanasonicCheckEventAction(event.code, params).classify()
          }
        when (vendorEvent) {
          is VendorEvent.Added -> dispatchHandle(vendorEvent.handle)
          is VendorEvent.Removed -> log("对象移除: 0x${vendorEvent.handle.toString(16)}")
          VendorEvent.StorageChanged -> log("存储变化事件")
          VendorEvent.CaptureComplete -> log("拍摄完成事件")
          VendorEvent.ObjectListDirty -> {
            // 事件不带新对象句柄 → 改走重枚举对象列表取差集。
            log("厂商事件 0x${event.code.toString(16)} → 重枚举对象列表取差集")
            refreshPanasonicObjects("事件 0x${event.code.toString(16)}")
          }
          null -> log("未分类事件: 0x${event.code.toString(16)}")
        }
      }
      else -> {
        if (currentBrand == CameraBrand.SONY) {
          // SONY 的对象移除、设备属性变化、拍摄完成事件只记日志，不取图。
          when (event.code and 0xFFFF) {
            0x4003, 0xC202 -> {
              log(
                "Sony 对象移除事件 0x${(event.code and 0xFFFF).toString(16)}（本轮不取图）"
              )
              // Return early so these events never reach handleForEvent and never fetch an image.
              return
            }
            0x4006, 0xC203 -> {
              log(
                "Sony 设备属性变化事件 0x${(event.code and 0xFFFF).toString(16)}（本轮不取图）"
              )
              return
            }
            // The image for this event is fetched by the buffer-drain path, so returning here
            // avoids fetching it twice.
            0xC206 -> {
              log("Sony 拍摄完成事件 0xC206（缓冲区排空路负责取图）")
              return
            }
          }
        }
        // handleForEvent 返 null = 该事件码不属于对象新增类，仅记日志；非 null 则派发新对象句柄。
        EventObjectHandlePolicy.handleForEvent(currentBrand, event.code, event.payload)
          ?.let(::dispatchHandle) ?: log(
            "事件 0x${event.code.toString(16)} 非「对象新增」类，按门控不取图"
          )
      }
    }
  }
}
