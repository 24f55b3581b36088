package com.brinezo.tv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * Interface JavaScript <-> Kotlin
 * Exposée dans la WebView
 */
class WebAppInterface(
    private val activity: MainActivity,
    private val webView: WebView
) {

    companion object {
        private val FIRE_TV_MODEL_PREFIXES = setOf(
            "AFTMM", "AFTT", "AFTSS", "AFTS", "AFTN", "AFTR",
            // Variants
            "AFTMM", "AFTBAMR7", "AFTBAMV7", "AFTBAMV5",
            "AFTA", "AFTM", "AFTR", "AFTB", "AFT"
        )
    }

    private val isFireTVDevice: Boolean by lazy {
        val model = Build.MODEL.uppercase()
        val isAmazon = Build.MANUFACTURER.lowercase() == "amazon"
        // Either an "amazon" manufacturer or a matching model prefix is enough. Model names are
        // uppercased before matching, and the result is computed once per instance.
        isAmazon || FIRE_TV_MODEL_PREFIXES.any { model.startsWith(it) }
    }

    /**
     * Lancer le lecteur natif pour un stream
     */
    @JavascriptInterface
    fun play(
        streamUrl: String,
        title: String,
        isDolbyVision: Boolean,
        positionMs: Long,
        serverUrl: String?,
        accessToken: String?,
        itemId: String?,
        playSessionId: String?,
        mediaSourceId: String?,
        deviceId: String?,
        deviceName: String?,
        userId: String?
    ) {
        // Null extras are stored as null.
        val intent = Intent(activity, NativePlayerActivity::class.java).apply {
            putExtra(NativePlayerActivity.EXTRA_STREAM_URL, streamUrl)
            putExtra(NativePlayerActivity.EXTRA_TITLE, title)
            putExtra(NativePlayerActivity.EXTRA_IS_DOVI, isDolbyVision)
            putExtra(NativePlayerActivity.EXTRA_START_POSITION, positionMs)
            putExtra(NativePlayerActivity.EXTRA_SERVER_URL, serverUrl)
            putExtra(NativePlayerActivity.EXTRA_ACCESS_TOKEN, accessToken)
            putExtra(NativePlayerActivity.EXTRA_ITEM_ID, itemId)
            putExtra(NativePlayerActivity.EXTRA_PLAY_SESSION_ID, playSessionId)
            putExtra(NativePlayerActivity.EXTRA_MEDIA_SOURCE_ID, mediaSourceId)
            putExtra(NativePlayerActivity.EXTRA_DEVICE_ID, deviceId)
            putExtra(NativePlayerActivity.EXTRA_DEVICE_NAME, deviceName)
            putExtra(NativePlayerActivity.EXTRA_USER_ID, userId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        activity.startActivity(intent)
    }

    /**
     * Vérifie si le lecteur natif est disponible
     */
    @JavascriptInterface
    fun isNativePlayerAvailable(): Boolean = true

    /**
     * Détecte si c'est un Fire TV
     */
    @JavascriptInterface
    fun isFireTV(): Boolean = isFireTVDevice

    /**
     * Retourne l'ID appareil (android_id Android TV)
     */
    @JavascriptInterface
    fun getDeviceId(): String {
        val androidId = Settings.Secure.getString(
            activity.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // With no ANDROID_ID, a fixed fallback id is used; otherwise "abc" becomes "android-abc".
        return if (androidId.isNullOrEmpty()) "emby-flix-android-tv"
               else "android-$androidId"
    }

    /**
     * Retourne le nom de l'appareil (ex: "SHIELD Pro (Android TV)")
     */
    @JavascriptInterface
    fun getDeviceName(): String {
        return if (isFireTVDevice) "Amazon ${Build.MODEL} (Fire TV)"
               else "${Build.MODEL} (Android TV)"
    }

    /**
     * Retourne le modèle de l'appareil (ex: "NVIDIA SHIELD Android TV")
     */
    @JavascriptInterface
    fun getDeviceModel(): String {
        // trim() drops the separating space when the manufacturer or the model is empty.
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    /**
     * Retourne les capabilités de cet appareil
     */
    @JavascriptInterface
    fun getCapabilities(): String {
        val caps = mutableListOf("native-player", "media3", "dolby-vision")
        if (isFireTVDevice) caps.add("firetv")
        // On Fire TV this gives "native-player,media3,dolby-vision,firetv".
        return caps.joinToString(",")
    }

    /**
     * Affiche le clavier Android sur une vraie vue
     * (rend le focus sur la WebView et ouvre le IME)
     */
    @JavascriptInterface
    fun showKeyboard() {
        // Methods called from JavaScript run on a WebView background thread, so focus and IME
        // calls are posted to the UI thread.
        activity.runOnUiThread {
            webView.requestFocus()
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager
            imm?.showSoftInput(webView, InputMethodManager.SHOW_FORCED)
        }
    }

    /**
     * Masque le clavier
     */
    @JavascriptInterface
    fun hideKeyboard() {
        activity.runOnUiThread {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager
            imm?.hideSoftInputFromWindow(webView.windowToken, 0)
        }
    }

    /**
     * Saisie de texte via un dialog avec le clavier Android natif
     *
     * @param title         libellé du dialog
     * @param initialValue  valeur pré-remplie
     * @param isPassword    masque la saisie si true
     * @param callbackName  nom d'une fonction globale window.* appelée avec la valeur validée
     */
    @JavascriptInterface
    fun promptTextInput(title: String, initialValue: String, isPassword: Boolean, callbackName: String) {
        // Views and dialogs must be built on the UI thread, not on the JavaScript bridge thread
        // that calls this method.
        activity.runOnUiThread {
            val input = EditText(activity).apply {
                setText(initialValue)
                // Puts the cursor after the pre-filled text so typing appends to it.
                if (initialValue.isNotEmpty()) setSelection(initialValue.length)
                // Non-password input uses the URI variation, which gives a keyboard suited to
                // addresses; password input is masked.
                inputType = if (isPassword) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                imeOptions = EditorInfo.IME_ACTION_DONE
                isFocusable = true
                isFocusableInTouchMode = true
                setTextColor(Color.WHITE)
                setHintTextColor(Color.GRAY)
                setPadding(32, 24, 32, 24)
            }
            val container = FrameLayout(activity).apply {
                setPadding(40, 20, 40, 10)
                addView(input)
            }
            val dialog = AlertDialog.Builder(
                activity,
                androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
            )
                .setTitle(title)
                .setView(container)
                .setPositiveButton("Valider") { _, _ ->
                    val value = input.text.toString()
                    // JSONObject.quote() produit une chaîne JS valide (échappe ", \, \n, etc.)
                    val encoded = JSONObject.quote(value)
                    // The callback name is quoted as well, so page input is only ever used as a
                    // property key and never run as code. The window[...] && guard makes a missing
                    // callback a silent no-op.
                    val quotedName = JSONObject.quote(callbackName)
                    webView.evaluateJavascript(
                        "window[$quotedName] && window[$quotedName]($encoded)",
                        null
                    )
                }
                .setNegativeButton("Annuler", null)
                .create()
            // Asks for the soft keyboard as soon as the dialog window appears, so no extra click
            // is needed on a TV remote.
            dialog.window?.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
            dialog.show()
            // Focus goes to the field after show(), so the keyboard types into the EditText and
            // not the WebView.
            input.requestFocus()
        }
    }

    /**
     * Ferme l'application
     */
    @JavascriptInterface
    fun exitApp() {
        // finish() must run on the UI thread.
        activity.runOnUiThread { activity.finish() }
    }
}
