package com.brinezo.tv

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.EmbyServer
import java.io.File
import java.time.Duration

/**
 * The start: runs the app in Robolectric, the Android host here, as the launcher would, then plays
 * an item as the page does against the Emby server stand-in (stubs/).
 * `mvn -B test -Dtest=StartApp` (surefire's default pattern leaves this class out of the tests).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity loaded ${shadowOf(main.webView()).lastLoadedUrl}")
        println("Bridge window.${MainActivity.BRIDGE_NAME}: ${main.bridge().javaClass.simpleName}, " +
            "capabilities ${main.bridge().getCapabilities()}")

        val server = EmbyServer(mediaDir(), "start-token").start()
        main.bridge().play("${server.url}/sample.mp4", "Sample", false, 5_000, server.url, server.token,
            "item-42", "session-1", "source-1", main.bridge().getDeviceId(), main.bridge().getDeviceName(), null)
        val intent = shadowOf(main).nextStartedActivity
        println("Playing ${intent.getStringExtra(NativePlayerActivity.EXTRA_STREAM_URL)}")
        val player = Robolectric.buildActivity(NativePlayerActivity::class.java, intent).setup()
        idleUntilReady(player.get().player())
        idle(10_000)
        println("Now playing on the server: ${server.nowPlaying}")
        player.pause().stop().destroy()
        println("Reports the server took with token ${server.token}:")
        server.awaitReports(5).forEach { println("  POST ${it.path} from ${it.deviceId}: ${it.body}") }
        println("Now playing on the server after leaving: ${server.nowPlaying}")
        server.stop()
    }
}

fun mediaDir() = File(StartApp::class.java.getResource("/media")!!.toURI())

fun Activity.content() = findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0)

fun MainActivity.webView() = content() as WebView

fun MainActivity.bridge() = shadowOf(webView()).getJavascriptInterface(MainActivity.BRIDGE_NAME) as WebAppInterface

fun NativePlayerActivity.player() = (content() as PlayerView).player!!

/**
 * Lets Robolectric's clock pass on the main looper, 100 ms at a time. ExoPlayer's playback
 * thread follows the same clock on its own thread: after each step it gets a moment to catch up,
 * then the main looper runs what it posted.
 */
fun idle(ms: Long) {
    var left = ms
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
        left -= 100
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** ExoPlayer loads on its own threads: lets them work until the player is ready (about 5 s at most). */
fun idleUntilReady(player: Player) {
    repeat(500) {
        if (player.playbackState == Player.STATE_READY) return
        idle(10)
    }
}
