// Stand-in for the parts of the phone that Robolectric, the app's host here, doesn't play: the local
// network (through Robolectric's NsdManager shadow), the user's MediaProjection consent token, the
// system starting the session's service, and the main looper's turn. Start runs the app with the
// computer stand-in: the README's start command.
package stubs

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.fenlalix.mobile.MainActivity
import app.fenlalix.mobile.SessionService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.time.Duration

object Host {
    private const val TYPE = "_fenlalix._tcp"

    /** The callback the system holds for the projection of the last consent token. */
    @Volatile var projectionCallback: IMediaProjectionCallback? = null

    /** Robolectric's NsdManager: the simulated local network. */
    fun nsd() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))

    /** Turns the main looper until [cond] holds, for 10 s at most; with [clock] the clock runs too. */
    fun waitFor(what: String, clock: Boolean = false, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (clock) 10 else 0))
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /** The port the phone advertises under [name]. */
    fun advertisedPort(name: String): Int {
        val key = NsdServiceInfo().apply { serviceName = name; serviceType = TYPE }
        var port = 0
        waitFor("the phone's registration") {
            port = nsd().getRegistrationListener(key)?.let { nsd().getRegisteredServiceInfo(it)!!.port } ?: 0
            port > 0
        }
        return port
    }

    /** A computer on this machine's loopback, found and resolved on the network. */
    fun announce(name: String, port: Int, vararg attrs: Pair<String, String>) {
        val found = NsdServiceInfo().apply { serviceName = name; serviceType = TYPE }
        nsd().getDiscoveryListeners(TYPE)!!.forEach { it.onServiceFound(found) }
        waitFor("a resolve of $name") { nsd().getResolveListeners(found)!!.isNotEmpty() }
        val resolved = NsdServiceInfo().apply {
            serviceName = name; serviceType = TYPE; this.port = port
            hostAddresses = listOf(InetAddress.getLoopbackAddress())
            attrs.forEach { setAttribute(it.first, it.second) }
        }
        nsd().getResolveListeners(found)!!.forEach { it.onServiceResolved(resolved) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Launches the app as the launcher does, and closes its permission dialog. */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(it.get()).nextStartedActivityForResult }

    /** Starts the service that the app asked the system for, as the system would. */
    fun startService(): SessionService? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return null
        return Robolectric.buildService(SessionService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** The first view of type [T] on [activity]'s screen. */
    inline fun <reified T : View> find(activity: Activity): T {
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return (0 until root.childCount).map(root::getChildAt).filterIsInstance<T>().first()
    }

    fun lose(name: String) {
        val info = NsdServiceInfo().apply { serviceName = name; serviceType = TYPE }
        nsd().getDiscoveryListeners(TYPE)!!.forEach { it.onServiceLost(info) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The consent data the system's dialog returns: it carries the projection's token. */
    fun consent(): Intent {
        val binder = Binder()
        val token = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java),
        ) { proxy, method, args ->
            when (method.name) {
                "asBinder" -> binder
                "start", "registerCallback" -> { projectionCallback = args[0] as IMediaProjectionCallback; null }
                "stop" -> { projectionCallback?.onStop(); null }
                "applyVirtualDisplayFlags" -> args[0]
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "consent token"
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) true
                    else if (method.returnType == Int::class.javaPrimitiveType) 0 else null
            }
        }
        binder.attachInterface(token as IInterface, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
    }
}

/** Runs the app in Robolectric: it advertises itself, lists the computer, shares with it and stops. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        Computer(echo = true).use { computer ->
            computer.listen()
            val activity = Host.launch().get()
            println("phone: advertised on port ${Host.advertisedPort(Build.MODEL)}")
            Host.announce("Desk", computer.port, "os" to "mac", "n" to "Desk")
            val list = Host.find<ListView>(activity)
            Host.waitFor("the computer in the list") { list.adapter.count > 0 }
            println("phone lists: ${list.adapter.getItem(0)}; the user picks it")
            shadowOf(list).performItemClick(0)
            val asked = shadowOf(activity).nextStartedActivityForResult
            println("phone asks for consent; the user gives it")
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Host.consent())
            Host.startService()
            Host.waitFor("the session") { computer.json("started").isNotEmpty() }
            Host.waitFor("stats", clock = true) { computer.json("stats").isNotEmpty() }
            println("phone status: ${Host.find<TextView>(activity).text}; the user taps Stop")
            Host.find<Button>(activity).performClick()
            Host.waitFor("the stop") { computer.json("stopped").isNotEmpty() }
            println("phone status: ${Host.find<TextView>(activity).text}")
        }
    }
}
