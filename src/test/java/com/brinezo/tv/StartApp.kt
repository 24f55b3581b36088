package com.brinezo.tv

import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app in Robolectric, the Android host here, as the launcher would.
 * `mvn -B test -Dtest=StartApp` (surefire's default pattern leaves this class out of the tests).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView
        val bridge = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME)
        println("MainActivity loaded ${shadowOf(webView).lastLoadedUrl}")
        println("Bridge window.${MainActivity.BRIDGE_NAME}: ${bridge.javaClass.simpleName}, " +
            "capabilities ${(bridge as WebAppInterface).getCapabilities()}")
    }
}
