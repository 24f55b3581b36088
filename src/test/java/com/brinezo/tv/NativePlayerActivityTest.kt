/*
 * Runs NativePlayerActivity under Robolectric against a local EmbyServer that streams the media
 * folder and records playback reports. Each test gets its launch intent by calling the bridge's
 * play(...) on a real MainActivity, so the extras are exactly what the page's call produces. Time
 * moves only through idle(), and report order is read from a progress report's EventName, or else
 * from the last path segment. Positions are in ms; the server's ticks are ms times 10,000.
 */
package com.brinezo.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.WindowManager
import androidx.media3.common.C
import androidx.media3.common.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.EmbyServer

@RunWith(RobolectricTestRunner::class)
class NativePlayerActivityTest {

    /**
     * A fresh server on a free loopback port for each test instance, stopped after every test.
     */
    private val server = EmbyServer(mediaDir(), "tok").start()

    @After
    fun stopServer() = server.stop()

    /** The intent that the bridge's play(...) issues, as the page calls it. */
    private fun playIntent(
        url: String = "${server.url}/sample.mp4", position: Long = 5_000, isDoVi: Boolean = false,
        serverUrl: String? = server.url, token: String? = server.token, itemId: String? = "item1",
    ): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.bridge().play(url, "Film", isDoVi, position, serverUrl, token, itemId, "ps1", "ms1", "dev1", "TV", "user1")
        // play(...) starts NativePlayerActivity; the shadow returns that intent without launching
        // anything.
        return shadowOf(main).nextStartedActivity
    }

    /**
     * setup() runs create, start and resume but does not wait for the player to load.
     */
    private fun start(intent: Intent = playIntent()) = Robolectric.buildActivity(NativePlayerActivity::class.java, intent).setup()

    /**
     * Blocks until the player reaches STATE_READY, giving up after about 5 s.
     */
    private fun startReady(intent: Intent = playIntent()) = start(intent).also { idleUntilReady(it.get().player()) }

    /** The reports the server took: "Playing", "Stopped", or the progress report's EventName. */
    private fun events(count: Int) = server.awaitReports(count).map { it.body.optString("EventName", it.path.substringAfterLast('/')) }

    /**
     * Sends only a key-down event, straight to onKeyDown.
     */
    private fun NativePlayerActivity.key(code: Int) = onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    fun playsTheStreamFromTheStartPositionFullScreen() {
        val activity = startReady().get()
        val p = activity.player()
        assertEquals("${server.url}/sample.mp4", p.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(p.isPlaying)
        idle(3_000)
        // A start at 5,000 ms plus 3,000 ms of clock gives 8,000, within 200 ms.
        assertEquals(8_000.0, p.currentPosition.toDouble(), 200.0)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun withoutStreamUrlTheScreenCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), NativePlayerActivity::class.java)
        // An intent with no stream URL extra makes the activity finish itself.
        assertTrue(start(intent).get().isFinishing)
    }

    @Test
    fun dolbyVisionGetsTheContainerHintFromTheUrl() {
        // The MIME type comes from the extension or a container query value, and .ts gets none;
        // itemId is null, so these starts send no reports.
        mapOf("/a.mkv" to "video/x-matroska", "/b?container=mp4" to "application/mp4", "/c.ts" to null).forEach { (path, mime) ->
            val p = start(playIntent(url = server.url + path, isDoVi = true, itemId = null)).get().player()
            assertEquals(path, mime, p.currentMediaItem!!.localConfiguration!!.mimeType)
        }
    }

    @Test
    fun mediaKeysControlPlayback() {
        val activity = startReady().get()
        val p = activity.player()
        activity.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(p.playWhenReady)
        activity.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(p.playWhenReady)
        activity.key(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(p.playWhenReady)
        activity.key(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(p.playWhenReady)
        p.seekTo(12_000)
        activity.key(KeyEvent.KEYCODE_MEDIA_REWIND)
        // Rewind jumps 10 s back, from 12,000 to 2,000, and the next rewind stops at 0 instead of
        // going negative.
        assertEquals(2_000, p.currentPosition)
        activity.key(KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals(0, p.currentPosition)
        // Fast forward from 0 lands at the end of the 20 s sample rather than 30 s further on.
        activity.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // ExoPlayer keeps a seek to the very end 1 ms before it.
        assertEquals(20_000.0, p.currentPosition.toDouble(), 1.0)
        // While the duration is still unknown, fast forward still jumps 30 s ahead.
        val buffering = Robolectric.buildActivity(NativePlayerActivity::class.java, playIntent()).create().get()
        // Built with create() only, so the player never got ready and the duration is still
        // unknown.
        assertEquals(C.TIME_UNSET, buffering.player().duration)
        buffering.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // 5,000 + 30,000 = 35,000 ms, with no end to clamp to.
        assertEquals(35_000, buffering.player().currentPosition)
    }

    @Test
    fun reportsPlaybackToTheServer() {
        val controller = startReady()
        val activity = controller.get()
        idle(10_000)
        // Playing comes first, then Unpause as playback begins, then a periodic TimeUpdate within
        // the 10 s.
        assertEquals(listOf("Playing", "Unpause", "TimeUpdate"), events(3))
        assertEquals(50_000_000L, server.reports[0].body.getLong("PositionTicks"))
        val ticks = server.reports[2].body.getLong("PositionTicks")
        // About 15 s, the 5 s start plus 10 s of clock, so 150,000,000 ticks give or take one
        // second.
        assertEquals(150_000_000.0, ticks.toDouble(), 10_000_000.0)
        // The server keeps each DeviceId's latest non-Stopped report, here dev1's.
        assertEquals(EmbyServer.NowPlaying("item1", ticks, false), server.nowPlaying["dev1"])
        activity.key(KeyEvent.KEYCODE_MEDIA_PAUSE)
        activity.player().seekTo(19_000)
        activity.key(KeyEvent.KEYCODE_MEDIA_PLAY)
        // Paused, moved to 19 s and resumed, the 20 s sample reaches its end within these 2 s.
        idle(2_000)
        // At the end: Stopped, then Pause as playing stops.
        assertEquals(listOf("Pause", "TimeUpdate", "Unpause", "Stopped", "Pause"), events(8).drop(3))
        // The TimeUpdate sent after the seek carries 19,000 ms, which is 190,000,000 ticks.
        assertEquals(190_000_000L, server.reports[4].body.getLong("PositionTicks"))
        controller.pause().stop().destroy()
        // Leaving the screen after the end still posts a ninth report, a second Stopped.
        assertEquals("/emby/Sessions/Playing/Stopped", server.awaitReports(9).last().path)
        // A Stopped report removes dev1's entry.
        assertTrue(server.nowPlaying.isEmpty())
    }

    @Test
    fun leavingWithin3sSendsNoStopped() {
        // Starting at 0 and leaving as soon as the player is ready gives Pause but no Stopped.
        startReady(playIntent(position = 0)).pause().stop().destroy()
        assertEquals(listOf("Playing", "Unpause", "Pause"), events(3))
    }

    @Test
    fun noReportWithoutItemIdServerUrlOrToken() {
        // Each intent lacks exactly one of item id, server URL and token, and none of them may
        // produce a report.
        listOf(playIntent(itemId = null), playIntent(serverUrl = null), playIntent(token = null)).forEach {
            startReady(it).pause().stop().destroy()
        }
        assertTrue(server.reports.isEmpty())
    }

    @Test
    fun serverUrlEndingInEmbyGetsNoSecondEmby() {
        // Destroyed without waiting for the player to be ready, yet the Playing report still goes
        // out.
        start(playIntent(serverUrl = server.url + "/emby/")).destroy()
        // The trailing /emby/ of the server URL is not doubled in the report path.
        assertEquals("/emby/Sessions/Playing", server.awaitReports(1).first().path)
    }

    @Test
    fun pausedWhenTheScreenGoesAwayAndReleasedOnDestroy() {
        val controller = startReady()
        val p = controller.get().player()
        // Pausing the activity clears playWhenReady.
        controller.pause()
        assertFalse(p.playWhenReady)
        controller.stop().destroy()
        // After destroy the player is back in STATE_IDLE, and Stopped is the last report sent.
        assertEquals(Player.STATE_IDLE, p.playbackState)
        assertEquals("/emby/Sessions/Playing/Stopped", server.reports.last().path)
    }
}
