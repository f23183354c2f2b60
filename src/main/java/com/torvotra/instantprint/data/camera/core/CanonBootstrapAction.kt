package com.torvotra.instantprint.data.camera.core

import kotlinx.coroutines.delay

/**
 * 会话打开后的 Canon 厂商初始化序列。时序（含 sleep）按以下顺序执行：
 *
 * 1. `sleep 500`；
 * 2. `setPcMode`（`0x9114`）：EOS 按 `[0x0B, 0x01]` 逐个尝试，取首个被设备接受的档位
 *    （被拒即回退下一档，无结果即停止）；非 EOS 固定 `0x01`（门控）；
 * 3. `sleep 500`；
 * 4. `setEventMode`（`0x9115`）：EOS 2，非 EOS 1（门控）；
 * 5. `sleep 200`；
 * 6. `GetStorageIDs`（`0x1004`，门控）；
 * 7. `sleep 200`；
 * 8. 首次 `GetEvent`（`0x9116`，门控）。
 */
class CanonBootstrapAction(
    private val info: PtpDeviceInfo?,
    /** USB 产品 ID，决定模式与事件档位。 */
    private val productId: Int,
) : PtpAction("CanonBootstrap") {

    /**
     * 实际生效的 PC 模式；-1 = 尚未成功 / 全部被拒。
     * EOS 为 0x0B 或 0x01；非 EOS 为 0x01。
     */
    var appliedRemoteMode = -1
        private set

    override suspend fun execute(ctx: PtpActionContext): ActionResult {
        delay(500)

        // EOS 按 [0x0B, 0x01] 逐个尝试首个被接受的档位；非 EOS 固定 0x01。
        val isEosBootstrap =
            productId == 0x3313 ||
                productId == 0x3314
        // Order matters: 0x0B is preferred and 0x01 is only the fallback.
        val remoteModes = if (isEosBootstrap)
            intArrayOf(
                0x0B,
                0x01,
            )
        else
            intArrayOf(0x01)
        for (mode in remoteModes) {
            // A null result stops the loop, so later modes are never tried and appliedRemoteMode
            // stays -1.
            val r = ctx.gatedResultCommand(
                info = info,
                label = "EosSetPcModeCommand(0x${mode.toString(16)})",
                command = CanonCommands.setPcMode(mode),
            ) ?: break // 无结果：不再尝试后续档位
            if (r.isSuccess) {
                appliedRemoteMode = mode
                break
            }
            ctx.log(
                "CanonSetRemoteMode 0x${mode.toString(16)} 被拒(io=${r.io} " +
                    "resp=${r.responseCode?.let { "0x" + it.toString(16) }})，回退下一档",
            )
        }
        delay(500)

        // setEventMode(0x9115)：EOS 2 / 非 EOS 1
        val eventMode = if (isEosBootstrap)
            2
        else
            1
        // The result is ignored, so a rejected event mode does not stop the remaining steps.
        ctx.gatedResultCommand(
            info = info,
            label = "EosSetExtendedEventInfoCommand",
            command = CanonCommands.setEventMode(eventMode),
        )

        delay(200)

        // GetStorageIDs(0x1004)，门控
        ctx.gated(info, "CanonGetStorageIDs", 0x1004)

        delay(200)

        // 首次 GetEvent(0x9116)
        ctx.gated(info, "CanonGetEvent", 0x9116)

        // Returns ok even when every PC mode was rejected or gave no result; appliedRemoteMode
        // staying -1 is the only sign of that.
        return ActionResult.ok(name)
    }
}
