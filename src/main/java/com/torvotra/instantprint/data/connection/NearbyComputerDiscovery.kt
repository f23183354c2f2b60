/*
 * Browses the local network over DNS-SD, resolves each found service to a host and port one at a
 * time, checks that it answers "pong" on /ping, and publishes those that pass as a name-sorted
 * StateFlow list. NsdManager callbacks and probe results are posted to the main looper before they
 * touch the queue, the present set, the resolving flag or the list. start() calls stop() first,
 * and every callback checks the generation it captured, so results from an earlier session are
 * dropped.
 */
package com.torvotra.instantprint.data.connection

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NearbyComputerDiscovery(context: Context) {
    private val manager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * The safe cast may give null, in which case no multicast lock is taken and discovery still
     * runs.
     */
    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private val main = Handler(Looper.getMainLooper())
    private val _computers = MutableStateFlow<List<NearbyComputer>>(emptyList())
    val computers: StateFlow<List<NearbyComputer>> = _computers.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    /**
     * SupervisorJob keeps one failed probe from cancelling the others, and the IO dispatcher
     * carries the blocking HTTP calls.
     */
    private val probes = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var multicast: WifiManager.MulticastLock? = null
    private var listener: NsdManager.DiscoveryListener? = null
    /**
     * Service names seen in this session: this set stops duplicates from being queued, and it lets
     * resolve and probe results for lost services be discarded.
     */
    private val present = mutableSetOf<String>()
    // Services are resolved one at a time.
    private val queue = ArrayDeque<NsdServiceInfo>()
    /**
     * True while a resolveService call is outstanding, so resolveNext returns at once.
     */
    private var resolving = false
    // Bumped on every stop so callbacks from an earlier session are ignored.
    private var generation = 0
    fun start() {
        stop()
        // Captured after stop() has bumped the counter, so this session's callbacks compare
        // against this value.
        val current = generation
        _computers.value = emptyList()
        _error.value = null
        try {
            // With reference counting off, a single release drops the lock however often acquire
            // was called.
            multicast = wifi?.createMulticastLock("koala-nearby")?.apply { setReferenceCounted(false); acquire() }
            val discoveryListener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    main.post {
                        // Only the current session may set the error.
                        if (current == generation) _error.value = "暂时无法发现电脑，可重新搜索或使用扫码连接"
                    }
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onServiceFound(service: NsdServiceInfo) {
                    main.post {
                        // add returns false for a name already present, so a repeated
                        // onServiceFound neither queues nor resolves it again.
                        if (current == generation && present.add(service.serviceName)) { queue.add(service); resolveNext(current) }
                    }
                }
                override fun onServiceLost(service: NsdServiceInfo) {
                    main.post {
                        if (current == generation) {
                            present.remove(service.serviceName)
                            // Removing the name from present also makes a later resolve or probe
                            // for it skip publishing.
                            _computers.value = _computers.value.filterNot { it.id == service.serviceName }
                        }
                    }
                }
            }
            listener = discoveryListener
            manager.discoverServices("_koalaprint._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (error: Exception) {
            _error.value = "请检查本地网络权限，或使用扫码 / IP 连接"
            // If discovery could not start, the multicast lock is not kept.
            multicast?.takeIf { it.isHeld }?.release(); multicast = null
        }
    }
    private fun resolveNext(current: Int) {
        if (resolving || current != generation) return
        val info = queue.removeFirstOrNull() ?: return
        resolving = true
        try {
            manager.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    // On failure it moves on, passing the live generation so a stale session stops
                    // there.
                    main.post { resolving = false; resolveNext(generation) }
                }
                override fun onServiceResolved(info: NsdServiceInfo) {
                    main.post {
                        resolving = false
                        // A stale result still clears the flag and lets the new session's queue
                        // continue.
                        if (current != generation) { resolveNext(generation); return@post }
                        // On API 34 and above an IPv4 address is preferred and the first address
                        // is the fallback; older versions use the single host.
                        val address = if (Build.VERSION.SDK_INT >= 34) info.hostAddresses.firstOrNull { it is Inet4Address } ?: info.hostAddresses.firstOrNull() else info.host
                        // Escapes the zone separator of a scoped IPv6 address, e.g.
                        // "fe80::1%wlan0" becomes "fe80::1%25wlan0".
                        val host = address?.hostAddress?.replace("%", "%25")
                        if (host != null && info.port in 1..65535 && info.serviceName in present) {
                            val url = if (':' in host) "http://[$host]:${info.port}" else "http://$host:${info.port}"
                            val computer = NearbyComputer(info.serviceName, info.serviceName, url)
                            probes.launch {
                                // Any exception, such as a timeout or a refused connection, counts
                                // as a failed probe.
                                val ok = runCatching {
                                    val connection = URL("${computer.url}/ping").openConnection() as HttpURLConnection
                                    // Redirects are not followed, so a 3xx fails; only status 200
                                    // with a trimmed body of "pong" passes.
                                    try { connection.connectTimeout = 2000; connection.readTimeout = 2000; connection.instanceFollowRedirects = false; connection.responseCode == 200 && connection.inputStream.bufferedReader().use { it.readText().trim() == "pong" } }
                                    finally { connection.disconnect() }
                                }.getOrDefault(false)
                                // Generation and presence are checked again because the probe
                                // finished off the main thread; an old entry with the same id is
                                // replaced before sorting.
                                main.post { if (ok && current == generation && computer.id in present) _computers.value = (_computers.value.filterNot { it.id == computer.id } + computer).sortedBy { it.name } }
                            }
                        }
                        // The next queued service is resolved whether or not this one was
                        // accepted.
                        resolveNext(current)
                    }
                }
            })
        } catch (error: Exception) { resolving = false; resolveNext(current) }
    }
    fun stop() {
        // Invalidates every pending callback, post and probe result of the previous session.
        generation++
        probes.coroutineContext.cancelChildren()
        // Errors from stopping discovery are ignored.
        listener?.let { runCatching { manager.stopServiceDiscovery(it) } }; listener = null
        multicast?.takeIf { it.isHeld }?.let { runCatching { it.release() } }; multicast = null
        queue.clear(); present.clear()
    }
}
