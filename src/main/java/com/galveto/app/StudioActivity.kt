/*
 * Shows the server's Studio page in a WebView that carries the app's session cookie, and relays
 * the page's camera and microphone requests to Android runtime permissions. ouvrir encodes the
 * target as a query string in an extra, and onCreate appends it to "studio?" to build the page
 * URL. When the page asks for media, autoriser grants at once if the Android permissions are
 * already held. Otherwise it parks the request in demandeEnAttente and launches the system dialog,
 * whose callback grants only the confirmed resources. The page can close the activity through the
 * "GalveTo" JavaScript bridge.
 */
package com.galveto.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.galveto.app.data.Api

/**
 * Affiche la page « Studio » du serveur dans une WebView.
 */
class StudioActivity : ComponentActivity() {
    /**
     * Holds at most one page request waiting for the Android dialog. autoriser sets it, and the
     * permissions callback clears it before answering.
     */
    private var demandeEnAttente: PermissionRequest? = null

    private lateinit var vue: WebView

    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { accordees ->
        // Accorde à la page web seulement les ressources microphone/caméra
        // dont l'autorisation Android est confirmée.
        val demande = demandeEnAttente ?: return@registerForActivityResult
        demandeEnAttente = null
        // Example: the page asks for video and audio, and the user allows only the camera, so
        // accordees is {CAMERA=true, RECORD_AUDIO=false} and only video is granted. The elvis
        // falls back to the current permission for a permission that was already held and so was
        // not in the launched set.
        val ressources = demande.resources.filter { ressource ->
            when (ressource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                    accordees[Manifest.permission.CAMERA] ?: aLaPermission(Manifest.permission.CAMERA)
                }
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                    accordees[Manifest.permission.RECORD_AUDIO] ?: aLaPermission(Manifest.permission.RECORD_AUDIO)
                }
                else -> false
            }
        }
        // Denying when nothing is left still gives the page an answer instead of leaving its
        // request pending.
        if (ressources.isEmpty()) demande.deny() else demande.grant(ressources.toTypedArray())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(Color.BLACK)

        val api = Api(applicationContext)
        // Example: ouvrir(groupeId = 7, titre = "a b") gives cible "group_id=7&titre=a%20b", so
        // the path is "studio?group_id=7&titre=a%20b". With no extra, the path is just "studio?".
        val url = api.adressePage("studio?" + (intent.getStringExtra(EXTRA_CIBLE) ?: ""))

        // Transmet le cookie de session au CookieManager de la WebView.
        val gestionnaire = CookieManager.getInstance()
        gestionnaire.setAcceptCookie(true)
        // The cookie is set for the URL before loadUrl so that the first page request already
        // carries the session. Path=/ extends it to every path on that host, and flush persists
        // it.
        api.cookiePourVueWeb()?.let { gestionnaire.setCookie(url, "$it; Path=/") }
        gestionnaire.flush()
        if (BuildConfig.DEBUG) WebView.setWebContentsDebuggingEnabled(true)

        vue = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
            }
            webViewClient = WebViewClient()
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Moves the handling onto the UI thread, where the permission launcher and
                    // demandeEnAttente are used.
                    runOnUiThread { autoriser(request) }
                }
            }
            addJavascriptInterface(Pont(), "GalveTo")
        }

        setContentView(vue)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back closes the activity outright rather than stepping through the WebView's
            // history.
            override fun handleOnBackPressed() = finish()
        })
        vue.loadUrl(url)
    }

    /**
     * Only audio and video capture are considered, so any other resource type the page asks for is
     * never granted.
     */
    private fun autoriser(demande: PermissionRequest) {
        val ressourcesMediaSollicitees = demande.resources.filter {
            it == PermissionRequest.RESOURCE_AUDIO_CAPTURE || it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
        }
        val manquantes = buildList {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in ressourcesMediaSollicitees && !aLaPermission(Manifest.permission.CAMERA)) {
                add(Manifest.permission.CAMERA)
            }
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in ressourcesMediaSollicitees && !aLaPermission(Manifest.permission.RECORD_AUDIO)) {
                add(Manifest.permission.RECORD_AUDIO)
            }
        }
        if (manquantes.isEmpty()) {
            val ressources = demande.resources.filter {
                it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
            }
            demande.grant(ressources.toTypedArray())
        } else {
            // Kept so the result callback can answer this request; a newer request replaces an
            // unanswered one, which is denied first.
            demandeEnAttente?.deny()
            demandeEnAttente = demande
            permissions.launch(manquantes.toTypedArray())
        }
    }

    private fun aLaPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    override fun onDestroy() {
        // Loading a blank page first replaces the Studio page before the WebView is destroyed.
        vue.loadUrl("about:blank")
        vue.destroy()
        super.onDestroy()
    }

    private inner class Pont {
        @JavascriptInterface
        fun fermer() = runOnUiThread { finish() }

        @JavascriptInterface
        fun envoye() {
        }
    }

    companion object {
        private const val EXTRA_CIBLE = "cible"

        fun ouvrir(
            contexte: Context,
            groupeId: Int? = null,
            destinataireId: Int? = null,
            titre: String = "",
        ) {
            // groupeId wins over destinataireId when both are given. If both are null and titre is
            // set, cible starts with "&titre=".
            val cible = buildString {
                when {
                    groupeId != null -> append("group_id=$groupeId")
                    destinataireId != null -> append("recipient_id=$destinataireId")
                }
                if (titre.isNotEmpty()) append("&titre=" + Uri.encode(titre))
            }
            contexte.startActivity(Intent(contexte, StudioActivity::class.java).putExtra(EXTRA_CIBLE, cible))
        }
    }
}
