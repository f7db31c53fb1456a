package app.fenlalix.mobile

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.util.Log
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/** Records what the phone plays, encodes it as "opus" or "aac" and sends it to the computer. */
class AudioCapture(private val projection: MediaProjection, private val codec: String) {
    @Volatile private var running = false
    private var worker: Thread? = null
    @Volatile private var config: ByteArray? = null

    fun start() {
        running = true
        worker = thread(name = "audio") {
            try { capture() } catch (t: Throwable) { Log.e(TAG, "audio capture", t) }
        }
    }

    private fun capture() {
        val mime = if (codec == "aac") MediaFormat.MIMETYPE_AUDIO_AAC else MediaFormat.MIMETYPE_AUDIO_OPUS
        val playback = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val record = AudioRecord.Builder()
            .setAudioFormat(
                AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build(),
            )
            .setAudioPlaybackCaptureConfig(playback)
            .build()
        val enc = MediaCodec.createEncoderByType(mime)
        try {
            enc.configure(
                MediaFormat.createAudioFormat(mime, RATE, 2).apply { setInteger(MediaFormat.KEY_BIT_RATE, 128_000) },
                null, null, MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            enc.start()
            record.startRecording()
            pump(record, enc)
        } finally {
            record.release()
            enc.release()
        }
    }

    private fun pump(record: AudioRecord, enc: MediaCodec) {
        val pcm = ByteArray(3840) // 20 ms of 16-bit stereo
        val info = MediaCodec.BufferInfo()
        var samples = 0L
        while (running) {
            val i = enc.dequeueInputBuffer(10_000)
            if (i >= 0) {
                val input = enc.getInputBuffer(i)!!
                val n = record.read(pcm, 0, minOf(pcm.size, input.remaining())).coerceAtLeast(0)
                input.put(pcm, 0, n)
                enc.queueInputBuffer(i, 0, n, samples * 1_000_000 / RATE, 0)
                samples += n / 4
            }
            var o = enc.dequeueOutputBuffer(info, 0)
            while (o >= 0) {
                val buf = enc.getOutputBuffer(o)
                if (buf != null && info.size > 0) {
                    buf.position(info.offset).limit(info.offset + info.size)
                    // The codec config is kept for resendConfig.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) config = ByteArray(info.size).also { buf.duplicate().get(it) }
                    CoreBridge.sendMedia(CoreBridge.AUDIO, info.flags, info.presentationTimeUs, buf)
                }
                enc.releaseOutputBuffer(o, false)
                o = enc.dequeueOutputBuffer(info, 0)
            }
        }
    }

    fun stop() {
        running = false
        worker?.join(1000)
        worker = null
    }

    /** Sends the codec config again so that a resumed computer can decode. */
    fun resendConfig() {
        val c = config ?: return
        CoreBridge.sendMedia(CoreBridge.AUDIO, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0, ByteBuffer.wrap(c))
    }

    companion object {
        private const val TAG = "FenlalixAudio"
        private const val RATE = 48_000
    }
}
