/*
 * Advertises this device as a DNS-SD service and discovers other computers on the local network
 * through Android's NsdManager, then reports resolved peers to CoreBridge. Discovery and resolve
 * callbacks post their work to the main looper before touching the shared map, queue and flags.
 * init must be called first, because nsd is lateinit and startDiscovery dereferences appContext.
 * Found services wait in a queue and are resolved one at a time; each result updates the found map
 * and republishes a filtered list.
 */
package app.fenlalix.mobile

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.Inet4Address

object NsdHelper {
    private const val TYPE = "_fenlalix._tcp"
    private const val TAG = "FenlalixNsd"

    /**
     * The key is the service instance name; the other fields come from the peer's TXT attributes
     * and its resolved address.
     */
    data class Computer(
        val key: String, val name: String, val id: String,
        val os: String, val version: String, val host: String, val port: Int,
    )

    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by service name; a LinkedHashMap keeps the position of first insertion when an entry
     * is replaced, so the published order stays stable.
     */
    private val found = LinkedHashMap<String, Computer>()
    /**
     * Services waiting to be resolved; together with resolving, this keeps at most one
     * resolveService call in flight.
     */
    private val queue = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    private lateinit var nsd: NsdManager
    private var appContext: Context? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var regListener: NsdManager.RegistrationListener? = null
    private var registeredPort = 0
    private var multicastLock: WifiManager.MulticastLock? = null
    var discovering = false
        private set

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        nsd = ctx.applicationContext.getSystemService(NsdManager::class.java)
    }

    fun lookup(key: String): Computer? = found[key]

    /** Advertises this device as a _fenlalix._tcp service; skipped when already registered on the same port. */
    fun register(port: Int, deviceId: String, deviceName: String) {
        if (port <= 0) return
        // registeredPort falls back to 0 after a failed or removed registration, so this check
        // only matches a live registration.
        if (regListener != null && registeredPort == port) return
        unregister()
        val service = NsdServiceInfo().apply {
            serviceName = InstanceName.truncate(deviceName)
            serviceType = TYPE
            this.port = port
            setAttribute("v", "1")
            setAttribute("id", deviceId)
            setAttribute("n", InstanceName.truncate(deviceName))
            setAttribute("os", "android")
            setAttribute("cap", "a11y")
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                Log.i(TAG, "registered ${info.serviceName} on $port")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "registration failed $errorCode")
                // A failed registration is forgotten, so the next register call tries again.
                main.post { if (regListener === this) { regListener = null; registeredPort = 0 } }
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {
                Log.i(TAG, "unregistered")
            }
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        try {
            nsd.registerService(service, NsdManager.PROTOCOL_DNS_SD, listener)
            // State is recorded only if registerService returns without throwing; otherwise it
            // stays cleared from the unregister call above.
            regListener = listener; registeredPort = port
        } catch (t: Throwable) { Log.e(TAG, "registerService", t) }
    }

    fun unregister() {
        regListener?.let { try { nsd.unregisterService(it) } catch (_: Throwable) {} }
        regListener = null; registeredPort = 0
    }

    fun startDiscovery() {
        // A run that failed to start still holds its listener and multicast lock.
        if (discoveryListener != null) stopDiscovery()
        // Results from the previous run are dropped and an empty list is published, so listeners
        // lose stale peers at once.
        found.clear(); queue.clear(); resolving = false
        publish()

        try {
            val wm = appContext!!.getSystemService(WifiManager::class.java)
            multicastLock = wm.createMulticastLock("fenlalix-mdns").apply {
                // Without reference counting, the single release in stopDiscovery frees the lock
                // however often it was acquired.
                setReferenceCounted(false); acquire()
            }
        } catch (t: Throwable) { Log.w(TAG, "multicast lock", t) }

        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "start discovery failed $errorCode")
                // Clearing discovering makes resolveNext stop; the listener is left set and is
                // cleaned up by the next start or stop.
                main.post { discovering = false; publish() }
            }
            override fun onDiscoveryStarted(serviceType: String) { Log.i(TAG, "discovery started") }
            override fun onServiceLost(info: NsdServiceInfo) {
                main.post {
                    if (found.remove(info.serviceName) != null) publish()
                    // Pending copies are removed too, so a lost service is not resolved later from
                    // the queue.
                    queue.removeAll { it.serviceName == info.serviceName }
                }
            }
            override fun onDiscoveryStopped(serviceType: String) { Log.i(TAG, "discovery stopped") }
            override fun onServiceFound(info: NsdServiceInfo) {
                main.post { queue.addLast(info); resolveNext() }
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "stop discovery failed $errorCode")
            }
        }
        // discovering is set before the call so that posted onServiceFound work can start
        // resolving.
        discoveryListener = listener; discovering = true
        try {
            nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (t: Throwable) { Log.e(TAG, "discoverServices", t); discovering = false }
        publish()
    }

    fun stopDiscovery() {
        discoveryListener?.let { try { nsd.stopServiceDiscovery(it) } catch (_: Throwable) {} }
        discoveryListener = null; discovering = false
        queue.clear()
        try { multicastLock?.release() } catch (_: Throwable) {}
        multicastLock = null
        publish()
    }

    private fun resolveNext() {
        // Returns when a resolve is already running; that resolve's callback calls resolveNext
        // again to drain the queue.
        if (resolving || !discovering) return
        val next = queue.removeFirstOrNull() ?: return
        resolving = true
        try {
            nsd.resolveService(next, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    main.post { resolving = false
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                            // When the manager reports another resolve active, the same service
                            // goes to the back of the queue after 250 ms instead of being dropped.
                            main.postDelayed({ queue.addLast(next); resolveNext() }, 250)
                        } else {
                            Log.w(TAG, "resolve failed ${info.serviceName}: $errorCode"); resolveNext()
                        }
                    }
                }
                override fun onServiceResolved(info: NsdServiceInfo) {
                    main.post { resolving = false; onResolved(info); resolveNext() }
                }
            })
        } catch (t: Throwable) {
            Log.e(TAG, "resolveService", t); resolving = false
            // The service taken from the queue is not requeued here; only the rest of the queue is
            // retried after 250 ms.
            main.postDelayed({ resolveNext() }, 250)
        }
    }

    private fun onResolved(info: NsdServiceInfo) {
        val attrs = info.attributes ?: emptyMap()
        // A missing attribute reads as an empty string, which the ifEmpty fallbacks below rely on.
        fun s(k: String): String = attrs[k]?.decodeToString() ?: ""
        // On API 34 and later an IPv4 address is preferred, otherwise the first address; a service
        // with no address is ignored by the return.
        val host = if (Build.VERSION.SDK_INT >= 34) {
            val v4 = info.hostAddresses.firstOrNull { it is Inet4Address }
            (v4 ?: info.hostAddresses.firstOrNull())?.hostAddress
        } else {
            @Suppress("DEPRECATION") info.host?.hostAddress
        } ?: return

        val displayName = s("n").ifEmpty { info.serviceName }
        val c = Computer(
            key = info.serviceName, name = displayName, id = s("id"),
            os = s("os").ifEmpty { "mac" }, version = s("v"), host = host, port = info.port,
        )
        Log.i(TAG, "resolved ${c.name} os=${c.os} id=${c.id} at ${c.host}:${c.port}")
        // A re-resolved service replaces its earlier entry under the same key.
        found[info.serviceName] = c
        publish()
    }

    private fun publish() {
        // Android peers are left out. supported example: os windows with empty version gives true,
        // mac with version 2 gives false, and linux always gives false.
        val list = found.values.filter { it.os != "android" }.map {
            mapOf("key" to it.key, "name" to it.name, "id" to it.id, "os" to it.os,
                  "version" to it.version, "host" to it.host, "port" to it.port,
                  "supported" to ((it.os == "mac" || it.os == "windows") && (it.version.isEmpty() || it.version == "1")))
        }
        // Nothing is sent before init has stored a context.
        if (appContext != null) CoreBridge.onComputers(list)
    }
}
