package app.fenlalix.mobile

import android.content.Context
import android.media.MediaCodec
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.concurrent.thread

/**
 * The app's hub: the phone's advertised port, the link to the computer of the session, and what
 * the app shows. Each message on the link: a type byte, a 4-byte big-endian length, the payload.
 */
object CoreBridge {
    private const val TAG = "FenlalixCore"
    const val JSON = 0
    const val VIDEO = 1
    const val AUDIO = 2

    val main = Handler(Looper.getMainLooper())

    @Volatile var quality = "1080p"
    @Volatile var fpsSetting = 30

    private var app: Context? = null
    @Volatile private var link: Link? = null
    private var peerName = ""
    var status = ""
        private set
    var computers: List<Map<String, Any>> = emptyList()
        private set
    var ui: MainActivity? = null

    fun init(context: Context) {
        val ctx = context.applicationContext
        // Once a process: every caller has the same application context.
        if (app === ctx) return
        app = ctx
        NsdHelper.init(ctx)
        val prefs = ctx.getSharedPreferences("fenlalix", Context.MODE_PRIVATE)
        val id = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
        val name = Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL
        thread(name = "listen", isDaemon = true) {
            try {
                val server = ServerSocket(0)
                main.post { NsdHelper.register(server.localPort, id, name) }
                while (true) {
                    val socket = server.accept()
                    val peer = socket.inetAddress.hostAddress ?: "your computer"
                    // A computer that connects to the phone becomes the peer, and the user is asked.
                    main.post { attach(Link { socket }, peer); ui?.askConsent(peer) }
                }
            } catch (e: IOException) {
                Log.e(TAG, "listen", e)
            }
        }
    }

    /** Connects to a computer picked from the list; it becomes the peer. */
    fun connect(key: String) {
        val c = NsdHelper.lookup(key) ?: return
        attach(Link { Socket(c.host, c.port) }, c.name)
    }

    private fun attach(l: Link, name: String) {
        link?.close()
        link = l
        peerName = name
    }

    fun onComputers(list: List<Map<String, Any>>) {
        computers = list
        ui?.show()
    }

    fun sendDeviceInfo(info: JSONObject) = sendJson(info.put("type", "device_info"))

    fun onCaptureStarted() {
        sendJson(JSONObject().put("type", "started"))
        setStatus("Sharing with $peerName")
    }

    fun onStats(fps: Int, kbps: Int) {
        sendJson(JSONObject().put("type", "stats").put("fps", fps).put("kbps", kbps))
        main.post { setStatus("Sharing with $peerName · $fps fps · $kbps kbps") }
    }

    /** Sends an encoded frame: flags (1 key frame, 2 codec config; others dropped), presentation time, the bytes. */
    fun sendMedia(type: Int, flags: Int, ptsUs: Long, data: ByteBuffer) {
        val l = link ?: return
        val payload = ByteBuffer.allocate(9 + data.remaining())
            .put((flags and (MediaCodec.BUFFER_FLAG_KEY_FRAME or MediaCodec.BUFFER_FLAG_CODEC_CONFIG)).toByte())
            .putLong(ptsUs).put(data)
        l.send(type, payload.array())
    }

    fun stopSession(reason: String) {
        app?.let { SessionService.stop(it) }
        sendJson(JSONObject().put("type", "stopped").put("reason", reason))
        link?.close()
        link = null
        setStatus(reason)
    }

    /** The session ended on the phone's side; a null reason means nothing went wrong. */
    fun onCaptureStopped(reason: String?) = stopSession(reason ?: "Screen sharing ended")

    private fun sendJson(o: JSONObject) {
        link?.send(JSON, o.toString().toByteArray())
    }

    private fun setStatus(text: String) {
        status = text
        ui?.show()
    }

    private fun onPeerMessage(m: JSONObject) {
        val s = SessionService.instance
        when (val type = m.optString("type")) {
            "keyframe" -> s?.requestKeyframe()
            "congestion" -> s?.onCongestion()
            "pause", "resume" -> {
                s?.updateNotification(peerName, type == "pause")
                if (type == "resume") s?.onPeerResumed()
            }
            "audio" -> s?.setAudio(if (m.isNull("codec")) null else m.getString("codec"))
            "settings" -> {
                quality = m.optString("quality", quality)
                fpsSetting = m.optInt("fps", fpsSetting)
                s?.reconfigure()
            }
            "stop" -> stopSession("Stopped on computer")
        }
    }

    /** One connection to a computer: opened, written and closed on its own thread, read on another. */
    private class Link(open: () -> Socket) {
        private val writer = Executors.newSingleThreadExecutor()
        private var socket: Socket? = null
        private var out: DataOutputStream? = null

        init {
            writer.execute {
                try {
                    val s = open()
                    socket = s
                    out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
                    thread(name = "link", isDaemon = true) { read(s) }
                } catch (e: IOException) {
                    Log.w(TAG, "connect failed", e)
                    main.post { lost() }
                }
            }
        }

        fun send(type: Int, payload: ByteArray) {
            try {
                writer.execute {
                    try {
                        out?.apply { writeByte(type); writeInt(payload.size); write(payload); flush() }
                    } catch (e: IOException) {
                        Log.w(TAG, "send failed", e)
                    }
                }
            } catch (_: RejectedExecutionException) {} // closed
        }

        fun close() = writer.execute {
            try { socket?.close() } catch (_: IOException) {}
            writer.shutdown()
        }

        private fun read(s: Socket) {
            try {
                val input = DataInputStream(BufferedInputStream(s.getInputStream()))
                while (true) {
                    val type = input.readUnsignedByte()
                    val payload = ByteArray(input.readInt()).also { input.readFully(it) }
                    if (type == JSON) {
                        val m = JSONObject(String(payload))
                        main.post { if (link === this) onPeerMessage(m) }
                    }
                }
            } catch (e: Exception) {
                main.post { lost() }
            }
        }

        // A link that drops ends its session.
        private fun lost() {
            if (link === this) stopSession("Computer disconnected")
        }
    }
}
