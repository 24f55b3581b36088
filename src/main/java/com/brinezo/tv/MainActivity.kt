package com.brinezo.tv

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Écran principal : une WebView plein écran qui affiche le front web
 * et lui expose le pont JavaScript sous le nom "Android"
 */
class MainActivity : AppCompatActivity() {

    companion object {
        const val BRIDGE_NAME = "Android"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(WebAppInterface(this, webView), BRIDGE_NAME)
        setContentView(webView)
        webView.loadUrl(getString(R.string.web_app_url))
    }
}
