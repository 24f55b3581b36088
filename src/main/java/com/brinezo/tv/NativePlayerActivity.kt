/*
 * Plays a stream URL full screen with Media3 ExoPlayer and reports playback start, progress,
 * pauses, seeks and stop to an Emby server. onCreate reads the stream and the report context from
 * intent extras, then initPlayer builds the player, attaches a listener, sends the start report
 * and starts a 10-second progress loop on the main looper. Every report goes through
 * sendEmbyReport, which builds a JSON body on the caller's thread and posts it over HTTP on one
 * background thread, so reports go out one at a time in the order they were queued. Remote keys
 * control play, pause and seeking. onDestroy stops the loop, sends a final stop report, releases
 * the player and waits briefly for queued reports.
 */
package com.brinezo.tv

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class NativePlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    /**
     * Null until initPlayer has finished and again after onDestroy; key handling, the progress
     * loop and the seek callback all check it before touching the player.
     */
    private var player: ExoPlayer? = null

    // ─── Emby session-report state ─────────────────────────────────────────────
    // These values come via intent extras and are used to report playback
    // start, progress and stop to the Emby server.
    private var serverUrl: String? = null
    /**
     * Reports need itemId, and sending also needs serverUrl and accessToken, so if any of these
     * three extras is missing no request is made. The other values are optional: they are left out
     * of the body or header, or replaced by fallbacks, when null.
     */
    private var accessToken: String? = null
    private var itemId: String? = null
    private var playSessionId: String? = null
    private var mediaSourceId: String? = null
    private var deviceId: String? = null
    private var deviceName: String? = null
    private var userId: String? = null

    /**
     * Bound to the main looper, so progressRunnable runs on the same thread that built the player
     * and can read its position directly.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every run whether or not a player exists, so the loop ends only when
     * stopProgressReporting removes it. While playback is paused in the background it keeps
     * reporting with IsPaused true.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            val p = player
            if (p != null) {
                // Emby's /Sessions/Playing/Progress expects position in 100ns
                // ticks (1 ms = 10000 ticks).
                reportProgress(p.currentPosition, !p.isPlaying, "TimeUpdate")
            }
            // Report progress every 10 seconds.
            progressHandler.postDelayed(this, 10_000)
        }
    }

    // Single-thread executor for outbound HTTP — we never want to hit the
    // network on the main thread.
    private val httpExecutor = Executors.newSingleThreadExecutor()

    companion object {
        const val EXTRA_STREAM_URL = "extra_stream_url"
        const val EXTRA_IS_DOVI = "extra_is_dovi"
        const val EXTRA_START_POSITION = "extra_start_position"

        // Emby session-report extras
        const val EXTRA_SERVER_URL = "extra_server_url"
        const val EXTRA_ACCESS_TOKEN = "extra_access_token"
        const val EXTRA_ITEM_ID = "extra_item_id"
        const val EXTRA_PLAY_SESSION_ID = "extra_play_session_id"
        const val EXTRA_MEDIA_SOURCE_ID = "extra_media_source_id"
        const val EXTRA_DEVICE_ID = "extra_device_id"
        const val EXTRA_DEVICE_NAME = "extra_device_name"
        const val EXTRA_USER_ID = "extra_user_id"
        const val EXTRA_TITLE = "extra_title"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUI()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Build the PlayerView programmatically.
        playerView = PlayerView(this).apply {
            useController = true
            setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
        }
        setContentView(playerView)

        // Without a stream URL the activity finishes at once; no report context is read and no
        // player or report loop is started.
        val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL) ?: run {
            finish()
            return
        }
        // A missing or zero start position means playback starts at the beginning, because
        // initPlayer only seeks for values above zero.
        val startPositionMs = intent.getLongExtra(EXTRA_START_POSITION, 0L)
        val isDoVi = intent.getBooleanExtra(EXTRA_IS_DOVI, false)

        // Pull Emby session-report context out of the intent.
        serverUrl      = intent.getStringExtra(EXTRA_SERVER_URL)
        accessToken    = intent.getStringExtra(EXTRA_ACCESS_TOKEN)
        itemId         = intent.getStringExtra(EXTRA_ITEM_ID)
        playSessionId  = intent.getStringExtra(EXTRA_PLAY_SESSION_ID)
        mediaSourceId  = intent.getStringExtra(EXTRA_MEDIA_SOURCE_ID)
        deviceId       = intent.getStringExtra(EXTRA_DEVICE_ID)
        deviceName     = intent.getStringExtra(EXTRA_DEVICE_NAME)
        userId         = intent.getStringExtra(EXTRA_USER_ID)

        initPlayer(streamUrl, startPositionMs, isDoVi)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the system bars again whenever the window regains focus, because the
        // transient-by-swipe behaviour lets them reappear.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Before the player exists, or after it is released, every key goes to the default
        // handling.
        val p = player ?: return super.onKeyDown(keyCode, event)
        return when (keyCode) {
            // Play / Pause toggle
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (p.isPlaying) p.pause() else p.play()
                // Returning true consumes the key so the default handling does not also act on it.
                true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { p.play(); true }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { p.pause(); true }

            // Rewind jumps back 10s, fast forward jumps ahead 30s
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                // Clamped at zero so a rewind near the start cannot seek to a negative position;
                // from 4,000 ms the target is 0.
                val target = (p.currentPosition - 10_000).coerceAtLeast(0)
                p.seekTo(target)
                true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                // Duration is negative while unknown, and then there is no cap. For example,
                // position 100,000 with duration 115,000 gives 115,000.
                val target = (p.currentPosition + 30_000).coerceAtMost(if (p.duration < 0) Long.MAX_VALUE else p.duration)
                p.seekTo(target)
                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    private fun hideSystemUI() {
        // API 30 and up uses the insets controller; older versions use the deprecated
        // immersive-sticky visibility flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        }
    }

    private fun initPlayer(url: String, startPosition: Long, isDoVi: Boolean) {
        // Prefer extension renderers and allow falling back to another
        // decoder if the first one fails to initialise.
        val renderersFactory = DefaultRenderersFactory(this).apply {
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            setEnableDecoderFallback(true)
        }

        // This local shadows the player field. The listener callbacks below read this local, while
        // the seek callback reads the field.
        val player = ExoPlayer.Builder(this, renderersFactory).build()

        // For Dolby Vision sources give ExoPlayer an explicit container hint
        // based on the URL.
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .apply {
                // The mime type is set only for Dolby Vision sources, and the first matching
                // branch wins: a URL containing both .mkv and container=mp4 is treated as
                // Matroska.
                if (isDoVi) {
                    when {
                        url.contains(".mkv", ignoreCase = true) ||
                            url.contains("container=mkv", ignoreCase = true) ->
                            setMimeType("video/x-matroska")
                        url.contains(".mp4", ignoreCase = true) ||
                        url.contains(".m4v", ignoreCase = true) ||
                        url.contains("container=mp4", ignoreCase = true) ->
                            setMimeType("application/mp4")
                        // Otherwise ExoPlayer detects the container itself
                    }
                }
            }
            .build()

        player.setMediaItem(mediaItem)
        // Playback begins by itself once preparation completes, and the seek issued before prepare
        // makes it start at the requested position.
        player.playWhenReady = true
        if (startPosition > 0) {
            player.seekTo(startPosition)
        }

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // Only the ended state is acted on. onDestroy may queue another stop report
                    // later if the position is still above 3,000 ms.
                    Player.STATE_ENDED -> {
                        // Tell Emby we finished the item cleanly.
                        reportStopped(player.currentPosition)
                    }
                }
            }

            // Fires for play and pause from keys and controller, and also for the pauses issued in
            // onPause and onStop, so leaving the app sends a Pause event.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Pause / unpause transitions are reported immediately
                // instead of waiting for the next periodic report.
                reportProgress(
                    positionMs = player.currentPosition,
                    isPaused = !isPlaying,
                    eventName = if (isPlaying) "Unpause" else "Pause",
                )
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Seek events — report the new position right away.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    // The field is assigned only after prepare, so a seek event before that point
                    // sends nothing; it is null again after onDestroy.
                    this@NativePlayerActivity.player?.let { p ->
                        reportProgress(newPosition.positionMs, !p.isPlaying, "TimeUpdate")
                    }
                }
            }

            // Errors are only printed: no stop report is sent and the progress loop keeps running.
            override fun onPlayerError(error: PlaybackException) {
                error.printStackTrace()
            }
        })

        player.prepare()
        // The field is set after prepare, so the progress loop and the key handler only ever see a
        // prepared player.
        this.player = player
        playerView.player = player

        // Report the start of playback.
        reportStart(startPosition)

        // Start the periodic position-based progress reporter.
        startProgressReporting()
    }

    // ─── Emby reporting ────────────────────────────────────────────────────────
    // The HTTP requests run on a single background thread so we never hit the
    // network on the UI thread. Failures are logged but never surface to UI.

    private fun startProgressReporting() {
        // Removing first keeps repeated calls from stacking a second loop. The first periodic
        // report comes 10 seconds after the start report.
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.postDelayed(progressRunnable, 10_000)
    }

    private fun stopProgressReporting() {
        progressHandler.removeCallbacks(progressRunnable)
    }

    /**
     * Sent with the requested start position rather than a position read back from the player, and
     * always with IsPaused false.
     */
    private fun reportStart(startPositionMs: Long) {
        // Each report builder returns without sending when itemId is null; the session and media
        // source ids are added only when present.
        val id = itemId ?: return
        sendEmbyReport("/Sessions/Playing", JSONObject().apply {
            put("ItemId", id)
            put("CanSeek", true)
            put("PlayMethod", "DirectPlay")
            // PositionTicks in 100ns units (1 ms = 10000 ticks)
            put("PositionTicks", startPositionMs * 10_000)
            put("IsPaused", false)
            playSessionId?.let { put("PlaySessionId", it) }
            mediaSourceId?.let { put("MediaSourceId", it) }
        }.toString())
    }

    private fun reportProgress(positionMs: Long, isPaused: Boolean, eventName: String) {
        val id = itemId ?: return
        sendEmbyReport("/Sessions/Playing/Progress", JSONObject().apply {
            put("ItemId", id)
            // For example, 1,500 ms becomes 15,000,000 ticks.
            put("PositionTicks", positionMs * 10_000)
            put("IsPaused", isPaused)
            put("EventName", eventName)
            put("CanSeek", true)
            put("PlayMethod", "DirectPlay")
            playSessionId?.let { put("PlaySessionId", it) }
            mediaSourceId?.let { put("MediaSourceId", it) }
        }.toString())
    }

    private fun reportStopped(positionMs: Long) {
        val id = itemId ?: return
        // Unlike the other reports, the stopped body carries only the item, the position and the
        // optional ids.
        sendEmbyReport("/Sessions/Playing/Stopped", JSONObject().apply {
            put("ItemId", id)
            put("PositionTicks", positionMs * 10_000)
            playSessionId?.let { put("PlaySessionId", it) }
            mediaSourceId?.let { put("MediaSourceId", it) }
        }.toString())
    }

    private fun sendEmbyReport(endpoint: String, jsonBody: String) {
        // Trailing slashes are trimmed so the joined path has a single separator. A base ending in
        // /emby/ becomes one ending in /emby and gets no second prefix, while any other base gets
        // /emby inserted before the endpoint.
        val base = serverUrl?.trimEnd('/') ?: return
        val token = this.accessToken ?: return
        // The single-thread executor runs these tasks one at a time in submission order, so a
        // start report cannot overtake a later progress or stop report.
        httpExecutor.execute {
            var conn: HttpURLConnection? = null
            try {
                val embyPrefix = if (base.endsWith("/emby", ignoreCase = true)) "" else "/emby"
                // An endpoint without a leading slash gets one, so Sessions/Playing and
                // /Sessions/Playing build the same URL.
                val url = URL("$base$embyPrefix${if (endpoint.startsWith("/")) endpoint else "/$endpoint"}")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // Connect and read may each take up to 5 seconds, so an unreachable server can
                    // delay the reports queued behind a request by about 10 seconds each.
                    connectTimeout = 5000
                    readTimeout = 5000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    setRequestProperty("Accept", "application/json")

                    // Send the token both as headers and inside the
                    // X-Emby-Authorization string.
                    val devName = deviceName ?: "Android TV"
                    // Missing device extras fall back to fixed values, and UserId is appended only
                    // when it is non-empty.
                    val devId = deviceId ?: "emby-flix-android-tv"
                    val authHeader = buildString {
                        append("Emby Client=\"BrineZo\", ")
                        append("Device=\"${devName}\", ")
                        append("DeviceId=\"${devId}\", ")
                        append("Version=\"1.0.0\"")
                        if (!userId.isNullOrEmpty()) {
                            append(", UserId=\"${userId}\"")
                        }
                    }
                    setRequestProperty("X-Emby-Authorization", authHeader)
                    setRequestProperty("X-Emby-Token", token)
                    setRequestProperty("Authorization", "MediaBrowser Token=\"$token\"")
                }
                // use closes the stream after writing, even if the write throws.
                conn.outputStream.use { os ->
                    os.write(jsonBody.toByteArray(Charsets.UTF_8))
                    os.flush()
                }
                // Reading the response code completes the request; any status outside 200 to 299
                // is only logged.
                val code = conn.responseCode
                if (code !in 200..299) {
                    Log.w("NativePlayer", "Emby report $endpoint returned HTTP $code")
                }
            } catch (e: Exception) {
                // Any failure, including a malformed base URL, is logged with its message and
                // swallowed, so the executor thread stays available for the next report.
                Log.w("NativePlayer", "Emby report $endpoint failed: ${e.message}")
            } finally {
                // Also reached when an exception is thrown above.
                conn?.disconnect()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pause on lifecycle pause so we don't keep playing in the background
        // when the user presses Home.
        player?.pause()
    }

    override fun onStop() {
        super.onStop()
        // Pausing an already paused player does not change isPlaying, so no second Pause report
        // follows the one from onPause.
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The loop is stopped first because progressRunnable otherwise reposts itself
        // indefinitely, even after the player is gone.
        stopProgressReporting()
        // Report a final STOPPED so Emby's session list drops the item.
        val p = player
        // Positions of 3,000 ms or less send no stop report: at 2,500 ms nothing is sent, while at
        // 3,500 ms a stop at 35,000,000 ticks is queued. The position is read before release.
        if (p != null && p.currentPosition > 3_000) {
            reportStopped(p.currentPosition)
        }
        player?.release()
        player = null
        // Give pending HTTP writes a chance to flush, then shut down.
        try {
            // shutdown still lets already queued reports run. awaitTermination blocks the main
            // thread for at most 600 ms and its result is ignored, so reports still running after
            // that continue on the worker thread.
            httpExecutor.shutdown()
            httpExecutor.awaitTermination(600, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Runs only if the wait is interrupted; it interrupts the worker and drops reports
            // that are still queued.
            httpExecutor.shutdownNow()
        }
    }
}
