package app.fenlalix.mobile

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.media.MediaCodec
import android.media.audiopolicy.AudioPolicy
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Looper
import android.view.Display
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodec
import stubs.Computer
import stubs.Host
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the parameters the app sets on running codecs. */
@Implements(MediaCodec::class)
class RecordingCodec : ShadowMediaCodec() {
    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any>) {
        keys.indices.forEach { params += keys[it] to values[it] }
    }

    /** An input buffer that the codec has handed to the app, if any. */
    fun freeInput(): Int? {
        val field = ShadowMediaCodec::class.java.getDeclaredField("inputBuffersPendingQueuing")
        val free = field.apply { isAccessible = true }.get(this) as List<*>
        return synchronized(free) { free.firstOrNull() as Int? }
    }

    companion object {
        val params = CopyOnWriteArrayList<Pair<String, Any>>()
    }
}

/** The audio policy service that playback capture registers with. */
@Implements(AudioManager::class)
class PolicyAudioManager : ShadowAudioManager() {
    companion object {
        @JvmStatic
        @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("capture")
            return AudioManager.SUCCESS
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [RecordingCodec::class, PolicyAudioManager::class])
class SessionTest {
    private val activity = Host.launch()
    private val computer = Computer()

    @After
    fun tearDown() {
        CoreBridge.stopSession("test over")
        CoreBridge.quality = "1080p"
        computer.close()
        RecordingCodec.params.clear()
    }

    private fun list() = Host.find<ListView>(activity.get())
    private fun status() = Host.find<TextView>(activity.get()).text.toString()
    private fun notification(): Notification =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(1)
    private fun keyframes() = RecordingCodec.params.count { it.first == MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME }
    private fun bitrates() = RecordingCodec.params.filter { it.first == MediaCodec.PARAMETER_KEY_VIDEO_BITRATE }.map { it.second }
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** Gives or refuses the consent the app asks for, and starts the service it then asks for. */
    private fun consent(given: Boolean): SessionService? {
        val asked = shadowOf(activity.get()).nextStartedActivityForResult
        val code = if (given) Activity.RESULT_OK else Activity.RESULT_CANCELED
        shadowOf(activity.get()).receiveResult(asked.intent, code, if (given) Host.consent() else null)
        return Host.startService()
    }

    /** The computer connects to the port the phone advertises, and the app asks for consent. */
    private fun connectToPhone() {
        computer.connect(Host.advertisedPort(Build.MODEL))
        Host.waitFor("the consent request") { shadowOf(activity.get()).peekNextStartedActivityForResult() != null }
    }

    /** A session with the computer, picked from the list or connecting to the phone itself. */
    private fun share(picked: Boolean = true) {
        if (picked) {
            computer.listen()
            Host.announce("Desk", computer.port, "os" to "mac", "n" to "Desk")
            shadowOf(list()).performItemClick(0)
        } else {
            connectToPhone()
        }
        checkNotNull(consent(true))
        Host.waitFor("the session") { computer.json("started").isNotEmpty() }
    }

    /** What the VirtualDisplay draws: a frame into the running encoder's free input buffer. */
    private fun drawFrame() {
        val codec = SessionService.instance!!.field("encoder")!!.field("codec") as MediaCodec
        var i: Int? = null
        Host.waitFor("an input buffer") { i = Shadow.extract<RecordingCodec>(codec).freeInput(); i != null }
        codec.getInputBuffer(i!!)!!.put(ByteArray(100))
        codec.queueInputBuffer(i!!, 0, 100, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME)
    }

    @Test
    fun aComputerThatConnectsToTheAdvertisedPortGetsConsentAndASession() {
        share(picked = false)
        assertTrue(computer.json("device_info").single().getInt("w") > 0)
    }

    @Test
    fun aFailedAdvertisementIsMadeAgainOnTheSamePort() {
        val port = Host.advertisedPort(Build.MODEL)
        val nsd = Host.nsd()
        val key = NsdServiceInfo().apply { serviceName = Build.MODEL; serviceType = "_fenlalix._tcp" }
        val failed = nsd.getRegistrationListener(key)!!
        failed.onRegistrationFailed(key, NsdManager.FAILURE_INTERNAL_ERROR)
        shadowOf(Looper.getMainLooper()).idle()
        NsdHelper.register(port, "id", Build.MODEL)
        assertNotSame(failed, nsd.getRegistrationListener(key))
    }

    @Test
    fun refusedConsentStartsNoSession() {
        connectToPhone()
        assertNull(consent(false))
        assertNull(SessionService.instance)
    }

    @Test
    fun listsSupportedAndUnsupportedComputersButNoPhones() {
        Host.announce("Desk", 1, "os" to "mac")
        Host.announce("Pixel", 2, "os" to "android")
        Host.announce("Tower", 3, "os" to "windows", "v" to "2")
        val names = { (0 until list().adapter.count).map { list().adapter.getItem(it) } }
        assertEquals(listOf("Desk", "Tower (not supported)"), names())
        shadowOf(list()).performItemClick(1)
        assertNull(shadowOf(activity.get()).nextStartedActivityForResult)
        Host.lose("Desk")
        assertEquals(listOf("Tower (not supported)"), names())
        activity.stop()
        assertTrue(Host.nsd().getDiscoveryListeners("_fenlalix._tcp").isNullOrEmpty())
    }

    @Test
    fun sharesWithAPickedComputerAndStreamsVideoAndStats() {
        share()
        assertEquals("Sharing screen with Desk", notification().extras.getString(Notification.EXTRA_TITLE))
        repeat(3) { n ->
            drawFrame()
            Host.waitFor("video") { computer.got.count { it.startsWith("video flags=1") } == n + 1 }
        }
        Host.waitFor("stats on the computer and the status line", clock = true) {
            drawFrame()
            computer.json("stats").any { it.getInt("fps") > 0 } && status().startsWith("Sharing with Desk · ")
        }
    }

    @Test
    fun theComputerSteersTheSession() {
        // The phone has been up a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        share()
        computer.send("keyframe")
        computer.send("keyframe")
        Host.waitFor("a keyframe", clock = true) { keyframes() > 0 }
        assertEquals(1, keyframes())
        computer.send("congestion")
        Host.waitFor("the bitrate cut") { bitrates() == listOf(5_600_000) }
        Host.waitFor("the bitrate raised", clock = true) { bitrates().size > 1 }
        assertEquals(6_440_000, bitrates()[1])

        computer.send("pause")
        Host.waitFor("the paused notification") {
            notification().extras.getString(Notification.EXTRA_TITLE) == "Paused: sharing with Desk"
        }
        computer.send("resume")
        Host.waitFor("device info again") { computer.json("device_info").size == 2 }

        val wide = computer.json("device_info").last().getInt("h")
        computer.send("settings", "quality" to "720p", "fps" to 30)
        Host.waitFor("the 720p encoder") { computer.json("device_info").last().getInt("h") == 1280 }
        assertTrue(wide > 1280)
    }

    @Test
    fun audioOnSendsEncodedFramesAndOffStopsThem() {
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(20)
                    return size
                }
            }
        }
        share()
        computer.send("audio", "codec" to "opus")
        Host.waitFor("audio") { computer.got.any { it.startsWith("audio") } }
        computer.send("audio", "codec" to null)
        Host.waitFor("audio off") {
            val n = computer.got.size
            Thread.sleep(200)
            computer.got.size == n
        }
    }

    @Test
    fun aRotationRebuildsTheEncoderAndResendsDeviceInfo() {
        share()
        assertTrue(computer.json("device_info").last().let { it.getInt("h") > it.getInt("w") })
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "+land")
        Host.waitFor("landscape device info") { computer.json("device_info").last().let { it.getInt("w") > it.getInt("h") } }
    }

    @Test
    fun eachSideEndsTheSessionAndTheComputerIsToldWhy() {
        val stops = listOf<Pair<String, () -> Unit>>(
            "Stopped on phone" to { notification().actions[0].actionIntent.send() },
            "Stopped on phone" to { Host.find<Button>(activity.get()).performClick() },
            "Stopped on computer" to { computer.send("stop") },
            "Screen sharing ended" to { Host.projectionCallback!!.onStop() },
        )
        for ((reason, stop) in stops) {
            computer.got.clear()
            share(picked = false)
            stop()
            Host.waitFor(reason) { computer.json("stopped").lastOrNull()?.getString("reason") == reason }
            assertNull(SessionService.instance)
            assertEquals(reason, status())
        }
        computer.got.clear()
        share(picked = false)
        computer.close()
        Host.waitFor("the disconnect") { SessionService.instance == null }
        assertEquals("Computer disconnected", status())
    }
}
