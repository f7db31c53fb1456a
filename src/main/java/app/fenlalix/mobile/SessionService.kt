/*
 * Runs a foreground service that turns the user's screen-capture consent into a MediaProjection.
 * It mirrors the default display through a VirtualDisplay into a ScreenEncoder surface, with an
 * optional AudioCapture. onStartCommand obtains the projection and posts startCapture to the
 * "encoder" handler thread. The public control methods post their work onto that same thread, so
 * encoder, display, bitrate and keyframe state change on one looper. A display listener rebuilds
 * the encoder when rotation or real size changes, and a one-second stats tick reports fps and kbps
 * and lifts a congestion-reduced bitrate back toward its target. shutdown empties the queue, then
 * posts an ordered teardown that ends by quitting the thread.
 */
package app.fenlalix.mobile

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.RoundedCorner
import org.json.JSONObject

/**
 * Holds the MediaProjection and drives the hardware encoder on a background
 * handler thread. Stats and lifecycle events are reported through [CoreBridge].
 */
class SessionService : Service() {
    /**
     * Created in onCreate; every task and callback that touches capture state is queued on this
     * looper, one after another.
     */
    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler

    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var encoder: ScreenEncoder? = null
    private var audio: AudioCapture? = null
    private var audioCodec: String? = null

    /**
     * targetBitrate is the ceiling set by the quality setting; curBitrate is what the encoder
     * currently uses, lowered by onCongestion and raised again by maybeRaiseBitrate.
     */
    private var targetBitrate = 0
    private var curBitrate = 0
    private var lastCongestionAt = 0L
    private var lastRaiseAt = 0L
    /**
     * True while a deferred keyframe request is queued; further requests are dropped until it
     * runs.
     */
    private var keyReqPending = false
    private var lastKeyReqAt = 0L
    /**
     * Rotation and real size captured at the last (re)start; onDisplayChanged compares against
     * them, and -1 / 0 mean capture has not started.
     */
    private var lastRotation = -1
    private var lastRealW = 0
    private var lastRealH = 0
    private var peerName = ""
    /**
     * Set once by shutdown; queued tasks, the stats tick and the projection callback check it so
     * they do nothing once teardown has begun.
     */
    private var stopped = false

    /**
     * Baseline of the previous stats tick; lastStatT of 0 makes the first tick only record a
     * baseline.
     */
    private var lastStatT = 0L
    private var lastFrames = 0
    private var lastBytes = 0L

    private val displayManager by lazy { getSystemService(DisplayManager::class.java) }

    private fun defaultDisplay(): Display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)

    private val displayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {}

            // Runs on the handler thread because the listener is registered with it; display
            // changes that keep rotation and real pixel size the same do not rebuild the encoder.
            override fun onDisplayChanged(displayId: Int) {
                if (displayId != Display.DEFAULT_DISPLAY || stopped) return
                val real = realMetrics()
                if (
                    defaultDisplay().rotation != lastRotation ||
                    real.widthPixels != lastRealW ||
                    real.heightPixels != lastRealH
                ) {
                    restartEncoder()
                }
            }

            override fun onDisplayRemoved(displayId: Int) {}
        }

    /** Real physical size, including the system bars. */
    private fun realMetrics(): DisplayMetrics {
        val m = DisplayMetrics()
        defaultDisplay().getRealMetrics(m)
        return m
    }

    /** Longest edge allowed by the quality setting. */
    private fun maxLongEdge(): Int =
        when (CoreBridge.quality) {
            "720p" -> 1280
            "1080p" -> 1920
            else -> 1920
        }

    /**
     * "720p" gives 4 Mbps; every other value, including "1080p", gives 8 Mbps.
     */
    private fun bitrate(): Int =
        when (CoreBridge.quality) {
            "720p" -> 4_000_000
            else -> 8_000_000
        }

    /**
     * Reports sizes in encoded pixels: with a real width of 1440 and w of 960, contentScale is
     * about 0.667, so density 3.5 is sent as about 2.33 and a 120 px corner radius as 80. Rotation
     * goes out in degrees (0–3 times 90), and the JSON is handed to CoreBridge on its main
     * handler.
     */
    private fun sendDeviceInfo(metrics: DisplayMetrics, w: Int, h: Int) {
        // scale from real display pixels to encoded pixels
        val contentScale = w.toDouble() / metrics.widthPixels
        // getRoundedCorner needs API 31
        val cornerRadius = if (Build.VERSION.SDK_INT >= 31) {
            try {
                // A missing corner or any exception leaves cornerRadius null, which is sent as
                // JSON null.
                defaultDisplay().getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)?.radius
            } catch (_: Throwable) {
                null
            }
        } else null
        val info = JSONObject()
            .put("w", w)
            .put("h", h)
            .put("density", metrics.density * contentScale)
            .put("rotation", defaultDisplay().rotation * 90)
            .put("corner_radius_px", cornerRadius?.let { (it * contentScale).toInt() } ?: JSONObject.NULL)
            .put("model", Build.MODEL ?: "")
            .put("manufacturer", Build.MANUFACTURER ?: "")
        CoreBridge.main.post { CoreBridge.sendDeviceInfo(info) }
    }

    /**
     * scale is capped at 1, so the screen is only ever scaled down. Example: 1440x3120 at "720p"
     * gives scale 1280/3120 ≈ 0.41, about 590x1280, before ScreenEncoder.fitSize adjusts it.
     */
    private fun targetSize(m: DisplayMetrics): Pair<Int, Int> {
        val longEdge = maxOf(m.widthPixels, m.heightPixels)
        val scale = minOf(1.0, maxLongEdge().toDouble() / longEdge)
        return ScreenEncoder.fitSize((m.widthPixels * scale).toInt(), (m.heightPixels * scale).toInt())
    }

    override fun onCreate() {
        super.onCreate()
        // Published here and cleared by shutdown or onDestroy; the companion's stop uses it to
        // reach the live service.
        instance = this
        thread = HandlerThread("encoder").apply { start() }
        handler = Handler(thread.looper)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        if (intent == null) {
            // restarted without an intent: there is no consent to resume
            stopSelf()
            return START_NOT_STICKY
        }
        // The peer name is only used for the notification text.
        peerName = intent.getStringExtra(EXTRA_PEER) ?: "your computer"
        val notification: Notification = Notifications.session(this, peerName)
        try {
            // Android requires the service to be in the foreground with the media-projection type
            // before getMediaProjection is called, so this comes first. Id 1 is also what
            // updateNotification replaces.
            startForeground(
                1,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
            )
        } catch (e: Throwable) {
            Log.e(TAG, "startForeground failed", e)
            CoreBridge.onCaptureStopped("Couldn't start screen sharing: ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }
        // A second start while sharing only refreshes the notification; the new consent data is
        // ignored.
        if (projection != null) return START_NOT_STICKY // already sharing

        val code = intent.getIntExtra(EXTRA_CODE, 0)
        val data: Intent? =
            if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(EXTRA_DATA, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(EXTRA_DATA)
            }
        try {
            val mpm = getSystemService(MediaProjectionManager::class.java)
            // Missing consent data or a null projection throws into the catch below and is
            // reported as the stop reason.
            projection =
                mpm.getMediaProjection(code, checkNotNull(data) { "no consent data" })
                    ?: error("getMediaProjection returned null")
            // The contract: must be registered BEFORE createVirtualDisplay.
            projection!!.registerCallback(
                object : MediaProjection.Callback() {
                    override fun onStop() {
                        Log.i(TAG, "projection stopped by system/user")
                        // Runs on the handler thread; a stop caused by our own shutdown is not
                        // reported, because stopped is already true by then.
                        CoreBridge.main.post { if (!stopped) CoreBridge.onCaptureStopped(null) }
                    }

                    override fun onCapturedContentResize(
                        width: Int,
                        height: Int,
                    ) {
                        Log.i(TAG, "captured content resize ${width}x$height")
                    }
                },
                handler,
            )
            // Posted rather than called so capture is built on the encoder thread, after the
            // callback is registered.
            handler.post { startCapture() }
        } catch (e: Throwable) {
            Log.e(TAG, "projection failed", e)
            CoreBridge.onCaptureStopped("Couldn't start screen sharing: ${e.message}")
        }
        return START_NOT_STICKY
    }

    /**
     * Builds the encoder before the display, because the display renders into enc.surface.
     */
    private fun startCapture() {
        val proj = projection ?: return
        try {
            val m = realMetrics()
            val (w, h) = targetSize(m)
            targetBitrate = bitrate()
            curBitrate = targetBitrate
            val enc = ScreenEncoder(w, h, CoreBridge.fpsSetting.coerceIn(15, 60), curBitrate, handler)
            encoder = enc
            // Counts the start as a keyframe request, so a request arriving within
            // KEYFRAME_MIN_GAP_MS is deferred.
            lastKeyReqAt = SystemClock.elapsedRealtime()
            display =
                proj.createVirtualDisplay(
                    "Fenlalix",
                    w,
                    h,
                    m.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    enc.surface,
                    null,
                    handler,
                )
            // Records the baseline before the listener is registered, so the first
            // onDisplayChanged compares against real values.
            lastRotation = defaultDisplay().rotation
            lastRealW = m.widthPixels
            lastRealH = m.heightPixels
            sendDeviceInfo(m, w, h)
            displayManager.registerDisplayListener(displayListener, handler)
            handler.postDelayed(statsTick, 1000L)
            CoreBridge.main.post { CoreBridge.onCaptureStarted() }
            Log.i(TAG, "capturing ${m.widthPixels}x${m.heightPixels} → ${w}x$h")
        } catch (e: Throwable) {
            Log.e(TAG, "startCapture failed", e)
            CoreBridge.main.post { CoreBridge.onCaptureStopped("Couldn't start the video encoder: ${e.message}") }
        }
    }

    /**
     * Skips when stopped, or when the codec is unchanged and either it is null or a capture is
     * already running. A repeated non-null codec with no capture, for example set before the
     * projection existed, is therefore retried. The codec is recorded even when there is no
     * projection yet.
     */
    fun setAudio(codec: String?) {
        handler.post {
            if (stopped || (codec == audioCodec && (codec == null || audio != null))) return@post
            audio?.stop()
            audio = null
            audioCodec = codec
            val proj = projection ?: return@post
            if (codec != null) {
                audio =
                    AudioCapture(proj, codec).also {
                        it.start()
                    }
            }
        }
    }

    // at most one keyframe request per KEYFRAME_MIN_GAP_MS; later ones are deferred
    fun requestKeyframe() {
        handler.post {
            if (stopped || keyReqPending) return@post
            // Example: last request at 10 000 ms and now 10 300 ms gives wait = 700, so the
            // request fires 700 ms later and any request in between is dropped.
            val wait = KEYFRAME_MIN_GAP_MS - (SystemClock.elapsedRealtime() - lastKeyReqAt)
            if (wait <= 0L) {
                keyReqRunnable.run()
                return@post
            }
            keyReqPending = true
            handler.postDelayed(keyReqRunnable, wait)
        }
    }

    // peer resumed: resend device info, ask for a keyframe and resend the audio config
    fun onPeerResumed() {
        handler.post {
            val enc = encoder ?: return@post
            sendDeviceInfo(realMetrics(), enc.width, enc.height)
        }
        // requestKeyframe posts its own task, so the handler runs device info, then the keyframe
        // check, then the audio config resend, in that order.
        requestKeyframe()
        handler.post { audio?.resendConfig() }
    }

    // rebuild the encoder with the current settings and retarget the VirtualDisplay
    fun reconfigure() {
        handler.post { restartEncoder() }
    }

    /**
     * Runs on the handler thread, from the display listener or reconfigure; it does nothing before
     * startCapture has created the display.
     */
    private fun restartEncoder() {
        val vdisp = display ?: return
        try {
            val real = realMetrics()
            val (w, h) = targetSize(real)
            val old = encoder
            targetBitrate = bitrate()
            // A curBitrate in [1, target) is kept, so a congestion cut survives a restart.
            // Anything else resets to the target: for example, 6 Mbps after switching to "720p"
            // becomes 4 Mbps.
            if (curBitrate !in 1 until targetBitrate) curBitrate = targetBitrate
            val enc = ScreenEncoder(w, h, CoreBridge.fpsSetting.coerceIn(15, 60), curBitrate, handler)
            lastKeyReqAt = SystemClock.elapsedRealtime()
            encoder = enc
            // The display is resized and pointed at the new surface before the old encoder is
            // released, so it is never left rendering into a released surface.
            vdisp.resize(w, h, real.densityDpi)
            vdisp.surface = enc.surface
            old?.release()
            lastRotation = defaultDisplay().rotation
            lastRealW = real.widthPixels
            lastRealH = real.heightPixels
            sendDeviceInfo(real, w, h)
            Log.i(TAG, "encoder restarted ${w}x$h rotation=$lastRotation")
        } catch (e: Throwable) {
            // Failures are only logged; nothing is reported to CoreBridge.
            Log.e(TAG, "restartEncoder failed", e)
        }
    }

    // cut the bitrate by 30% (at most once per 700 ms, not below MIN_BITRATE)
    // and ask for a keyframe
    fun onCongestion() {
        handler.post {
            if (stopped) return@post
            val now = SystemClock.elapsedRealtime()
            // Successive cuts from 8 Mbps: 5.6, 3.92, 2.744, 1.9208, then the 1.5 Mbps floor.
            if (now - lastCongestionAt > 700L && curBitrate > MIN_BITRATE) {
                curBitrate = maxOf(MIN_BITRATE, (curBitrate * 0.7).toInt())
                encoder?.setBitrate(curBitrate)
                Log.i(TAG, "congestion: bitrate → ${curBitrate / 1000} kbps")
            }
            // Both timestamps move on every call, including throttled ones, so a raise needs 3 s
            // of quiet after the latest congestion signal.
            lastCongestionAt = now
            lastRaiseAt = now
        }
        requestKeyframe()
    }

    /**
     * Can be called from any thread and runs once; later calls return at the stopped check.
     */
    fun shutdown() {
        if (stopped) return
        stopped = true
        try {
            displayManager.unregisterDisplayListener(displayListener)
        } catch (_: Throwable) {
        }
        // Drops the pending stats tick, any deferred keyframe and any queued setAudio or
        // reconfigure tasks before teardown is queued.
        handler.removeCallbacksAndMessages(null)
        handler.post {
            // Stopped here, after any setAudio task, so no capture is installed after it.
            audio?.stop()
            audio = null
            try {
                // The display is released before the encoder so nothing renders into the encoder's
                // surface once it is released.
                display?.release()
            } catch (_: Throwable) {
            }
            display = null
            encoder?.release()
            encoder = null
            try {
                projection?.stop()
            } catch (_: Throwable) {
            }
            projection = null
            // quitSafely lets the thread finish any messages already due and then end.
            thread.quitSafely()
        }
        // Runs on the caller's thread right away, without waiting for the posted teardown.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        if (instance === this) instance = null
    }

    /**
     * Re-posts notification id 1, replacing the foreground notification; a SecurityException is
     * swallowed and leaves the old one showing.
     */
    fun updateNotification(
        peerName: String,
        paused: Boolean,
    ) {
        this.peerName = peerName
        try {
            getSystemService(NotificationManager::class.java)
                .notify(1, Notifications.session(this, peerName, paused))
        } catch (_: SecurityException) {
        }
    }

    override fun onDestroy() {
        // Does nothing if shutdown already ran, so destruction by the system and an explicit stop
        // both tear down once.
        shutdown()
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Run on the handler thread, either directly or after a delay; it clears the pending flag and
     * stamps the time the next gap is measured from.
     */
    private val keyReqRunnable = Runnable {
        keyReqPending = false
        lastKeyReqAt = SystemClock.elapsedRealtime()
        encoder?.requestKeyframe()
    }

    /**
     * Reschedules itself every second until stopped or until shutdown removes it. Example: 30
     * frames and 500 000 bytes over 1.0 s gives 30 fps and 4000 kbps; dt is at least 1 ms, and a
     * drop in the counters is reported as 0.
     */
    private val statsTick = object : Runnable {
        override fun run() {
            if (stopped) return
            val enc = encoder
            val now = SystemClock.elapsedRealtime()
            if (enc != null && lastStatT > 0) {
                val dt = (now - lastStatT).coerceAtLeast(1) / 1000.0
                val fps = ((enc.framesOut - lastFrames) / dt).toInt()
                val kbps = (((enc.bytesOut - lastBytes) * 8 / 1000) / dt).toInt()
                CoreBridge.onStats(fps.coerceAtLeast(0), kbps.coerceAtLeast(0))
            }
            maybeRaiseBitrate(now)
            lastStatT = now
            lastFrames = enc?.framesOut ?: 0
            lastBytes = enc?.bytesOut ?: 0L
            handler.postDelayed(this, 1000)
        }
    }

    // after 3 s without congestion, raise the bitrate by 15% every 3 s up to the target
    private fun maybeRaiseBitrate(now: Long) {
        if (curBitrate >= targetBitrate || now - lastCongestionAt < 3000 || now - lastRaiseAt < 3000) {
            return
        }
        // Example: 1.5 Mbps rises to 1.725, then 1.984, and so on, one step per 3 s, until capped
        // at targetBitrate.
        curBitrate = minOf(targetBitrate, Math.round(curBitrate * 1.15).toInt())
        lastRaiseAt = now
        encoder?.setBitrate(curBitrate)
        Log.i(TAG, "link clear: bitrate → ${curBitrate / 1000} kbps")
    }

    companion object {
        private const val KEYFRAME_MIN_GAP_MS = 1000L
        private const val EXTRA_CODE = "code"
        private const val EXTRA_DATA = "data"
        private const val EXTRA_PEER = "peer"
        /**
         * Only onCongestion enforces this floor.
         */
        private const val MIN_BITRATE = 1_500_000
        private const val TAG = "FenlalixSession"

        // Live instance for immediate local control; read across threads.
        @Volatile
        var instance: SessionService? = null

        /**
         * data is the consent result Intent for screen capture; onStartCommand calls
         * startForeground as startForegroundService requires.
         */
        fun start(
            context: Context,
            resultCode: Int,
            data: Intent,
            peer: String,
        ) {
            val intent =
                Intent(context, SessionService::class.java)
                    .putExtra(EXTRA_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data)
                    .putExtra(EXTRA_PEER, peer)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            // With a live instance, shutdown runs directly; otherwise stopService ends the
            // service, and onDestroy calls shutdown.
            instance?.shutdown() ?: context.stopService(Intent(context, SessionService::class.java))
        }
    }
}
