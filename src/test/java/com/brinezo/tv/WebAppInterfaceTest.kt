/*
 * Checks the JavaScript bridge that MainActivity puts on its WebView: how play(...) turns its
 * arguments into the NativePlayerActivity intent, the device identity strings built from Build and
 * ANDROID_ID, and the keyboard, text prompt and exit calls. Calls the page would make go through
 * fromPage, which runs them off the main thread and then drains the main looper, so whatever the
 * bridge posted to the UI thread has run before any assertion. A prompt's result comes back as
 * JavaScript evaluated in the WebView.
 */
package com.brinezo.tv

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {

    /**
     * Built the first time a test reads it, with create, start and resume already run.
     */
    private val activity: MainActivity by lazy {
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    /**
     * Both are looked up again through MainActivity's content view on every read.
     */
    private val webView get() = activity.webView()
    private val bridge get() = activity.bridge()

    /** The page calls the bridge on a WebView background thread; the UI thread then runs what it posted. */
    private fun fromPage(call: WebAppInterface.() -> Unit) {
        val b = bridge
        // Joining makes sure the bridge call has returned before the looper is drained.
        Thread { b.call() }.apply { start(); join() }
        // Runs what the call posted to the main thread, such as showing the keyboard or the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun device(manufacturer: String, model: String) {
        // ShadowBuild sets Build.MANUFACTURER and Build.MODEL for the current test.
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setModel(model)
    }

    @Test
    fun startShowsTheWebFrontEndWithTheBridge() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(activity.getString(R.string.web_app_url), shadowOf(webView).lastLoadedUrl)
        // The activity shows no action bar above the WebView.
        assertNull(activity.supportActionBar)
        assertTrue(bridge.isNativePlayerAvailable())
    }

    @Test
    fun playStartsTheNativePlayerWithEveryExtra() {
        // Arguments in order: URL, title, Dolby Vision flag, start ms, server URL, token, item,
        // play session, media source, device id, device name, user.
        bridge.play("http://s/v.mkv", "Film", true, 42_000L, "http://s", "tok", "item1",
            "ps1", "ms1", "dev1", "TV", "user1")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NativePlayerActivity::class.java.name, intent.component!!.className)
        with(NativePlayerActivity) {
            assertEquals("http://s/v.mkv", intent.getStringExtra(EXTRA_STREAM_URL))
            assertEquals("Film", intent.getStringExtra(EXTRA_TITLE))
            assertTrue(intent.getBooleanExtra(EXTRA_IS_DOVI, false))
            assertEquals(42_000L, intent.getLongExtra(EXTRA_START_POSITION, 0L))
            // The eight string extras come back in the same order as the arguments.
            assertEquals(listOf("http://s", "tok", "item1", "ps1", "ms1", "dev1", "TV", "user1"),
                listOf(EXTRA_SERVER_URL, EXTRA_ACCESS_TOKEN, EXTRA_ITEM_ID, EXTRA_PLAY_SESSION_ID,
                    EXTRA_MEDIA_SOURCE_ID, EXTRA_DEVICE_ID, EXTRA_DEVICE_NAME, EXTRA_USER_ID)
                    .map { intent.getStringExtra(it) })
        }
    }

    @Test
    fun deviceIdentityOnAndroidTv() {
        device("NVIDIA", "SHIELD Android TV")
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        // The id is "android-" plus ANDROID_ID; the name adds " (Android TV)" to the bare model,
        // while the model string joins manufacturer and model.
        assertEquals("android-abc123", bridge.getDeviceId())
        assertEquals("SHIELD Android TV (Android TV)", bridge.getDeviceName())
        assertEquals("NVIDIA SHIELD Android TV", bridge.getDeviceModel())
        assertFalse(bridge.isFireTV())
        assertEquals("native-player,media3,dolby-vision", bridge.getCapabilities())
    }

    @Test
    fun deviceIdFallsBackWithoutAndroidId() {
        // An empty manufacturer leaves the model string as the model alone, and a null ANDROID_ID
        // gives the fixed fallback id.
        device("", "X1")
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertEquals("emby-flix-android-tv", bridge.getDeviceId())
        assertEquals("X1", bridge.getDeviceModel())
    }

    @Test
    fun fireTvByManufacturer() {
        // Manufacturer Amazon alone marks Fire TV, which adds ",firetv" to the capabilities and "
        // (Fire TV)" to the name.
        device("Amazon", "Some Stick")
        assertTrue(bridge.isFireTV())
        assertEquals("Amazon Some Stick (Fire TV)", bridge.getDeviceName())
        assertEquals("native-player,media3,dolby-vision,firetv", bridge.getCapabilities())
    }

    @Test
    fun fireTvByModelPrefix() {
        // A model starting with "aft" counts as Fire TV even when the manufacturer is another one.
        device("Other", "aftmm")
        assertTrue(bridge.isFireTV())
    }

    @Test
    fun keyboardIsShownAndHiddenForTheWebView() {
        val imm = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        fromPage { showKeyboard() }
        assertTrue(imm.isSoftInputVisible)
        fromPage { hideKeyboard() }
        assertFalse(imm.isSoftInputVisible)
    }

    private fun prompt(isPassword: Boolean): Pair<AlertDialog, EditText> {
        fromPage { promptTextInput("Serveur", "http://a", isPassword, "onText") }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The EditText sits two FrameLayouts deep inside the dialog's custom panel.
        return dialog to dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.let {
            (it.getChildAt(0) as FrameLayout).getChildAt(0) as EditText
        }
    }

    @Test
    fun promptValidateSendsTheTextToTheCallback() {
        val (dialog, input) = prompt(isPassword = false)
        assertEquals("http://a", input.text.toString())
        // A plain prompt asks for a URI keyboard.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, input.inputType)
        input.setText("say \"hi\"")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The quotes are escaped inside a JavaScript string literal, and the callback runs only if
        // the page has defined it on window.
        assertEquals("window[\"onText\"] && window[\"onText\"](\"say \\\"hi\\\"\")",
            shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun passwordPromptIsMaskedAndCancelSendsNothing() {
        val (dialog, input) = prompt(isPassword = true)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, input.inputType)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancel evaluates no JavaScript at all.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun exitAppFinishesMainActivity() {
        fromPage { exitApp() }
        // exitApp() finishes MainActivity itself.
        assertTrue(activity.isFinishing)
    }
}
