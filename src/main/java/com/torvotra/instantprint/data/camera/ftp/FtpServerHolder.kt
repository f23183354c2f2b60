/*
 * Holds the one FtpCameraServer reference for the whole process: set swaps a server in and stops a
 * different predecessor, while stopAndClear stops the current server and clears the reference.
 */
package com.torvotra.instantprint.data.camera.ftp

/**
 * 进程内唯一一份"当前在跑的内置 FTP 服务器"句柄。
 *
 * 纯内存状态。
 */
object FtpServerHolder {
    @Volatile private var current: FtpCameraServer? = null
    private val lock = Any()

    /** 取当前正在跑的服务；无则返回 null。 */
    fun current(): FtpCameraServer? = current

    /**
     * 注册一份新的服务。
     * 旧的会被自动停掉（停止时的异常被忽略）。
     */
    fun set(server: FtpCameraServer) {
        synchronized(lock) {
            val prev = current
            if (prev != null && prev !== server) {
                runCatching { prev.stop() }
            }
            current = server
        }
    }

    /** 停并清空当前服务。无服务时返回 true；否则返回停止是否成功，成功才清空。 */
    fun stopAndClear(): Boolean {
        val target = synchronized(lock) { current } ?: return true
        val ok = runCatching { target.stop() }.getOrDefault(false)
        // Stop runs outside the lock, so the identity check is needed: if set registered another
        // server meanwhile, that newer server is not cleared by this call.
        if (ok) synchronized(lock) { if (current === target) current = null }
        return ok
    }
}
