// Stand-in for the desktop app (the computer), which can't be had here. It speaks the phone's link:
// one TCP connection, each message a type byte (0 JSON, 1 video, 2 audio), a 4-byte big-endian
// length and the payload; it keeps (and with echo prints) what the phone sends and sends the
// computer's JSON messages.
package stubs

import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class Computer(private val echo: Boolean = false) : AutoCloseable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    @Volatile private var socket: Socket? = null

    /** The loopback port it listens on for the phone. */
    val port: Int get() = server.localPort

    /** What the phone sent: JSON as its text, video and audio as "video flags=F bytes=N". */
    val got = CopyOnWriteArrayList<String>()

    /** Waits in the background for the phone to connect. */
    fun listen() {
        thread(isDaemon = true) { read(server.accept()) }
    }

    /** Connects to the phone's advertised port. */
    fun connect(phonePort: Int) {
        val s = Socket(InetAddress.getLoopbackAddress(), phonePort)
        thread(isDaemon = true) { read(s) }
    }

    private fun read(s: Socket) {
        socket = s
        try {
            val input = DataInputStream(BufferedInputStream(s.getInputStream()))
            while (true) {
                val type = input.readUnsignedByte()
                val payload = ByteArray(input.readInt()).also { input.readFully(it) }
                val text = if (type == 0) String(payload) else {
                    val b = ByteBuffer.wrap(payload)
                    "${if (type == 1) "video" else "audio"} flags=${b.get()} pts=${b.getLong()} bytes=${b.remaining()}"
                }
                got += text
                if (echo) println("computer got: $text")
            }
        } catch (_: Exception) {
            if (echo) println("computer: link closed")
        }
    }

    /** Sends the computer's message [type] with [fields]. */
    fun send(type: String, vararg fields: Pair<String, Any?>) {
        val o = JSONObject().put("type", type)
        fields.forEach { o.put(it.first, it.second ?: JSONObject.NULL) }
        val payload = o.toString().toByteArray()
        synchronized(this) {
            DataOutputStream(socket!!.getOutputStream()).apply { writeByte(0); writeInt(payload.size); write(payload); flush() }
        }
    }

    /** The JSON messages of [type] it got. */
    fun json(type: String): List<JSONObject> =
        got.filter { it.startsWith("{") }.map(::JSONObject).filter { it.optString("type") == type }

    override fun close() {
        socket?.close()
        server.close()
    }
}
