/*
 * Checks that MainActivity opens StudioActivity from its entries, one of them carrying a
 * conversation as target. Also checks that StudioActivity loads the studio page with the session
 * cookie, passes the page's permission requests through Android's permissions, and finishes on the
 * page's fermer() call or on back. Demande is a fake web permission request that records what it
 * was granted or refused; studioDemande reads the next launched intent and checks it targets
 * StudioActivity.
 */
package com.galveto.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Le studio : ses quatre entrées dans MainActivity, la page et le cookie, les autorisations. */
@Config(qualifiers = "h800dp")
class StudioTest : Banc() {
    /** Une demande de la page web pour la caméra et le micro, qui note ce qu'on lui accorde. */
    private class Demande : PermissionRequest() {
        /**
         * Set by grant; stays null if nothing was granted.
         */
        var accordees: Array<String>? = null
        var refusee = false
        override fun getOrigin(): Uri = Uri.parse("http://localhost/")
        /**
         * Every request asks for both the camera and the microphone.
         */
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { accordees = resources }
        override fun deny() { refusee = true }
    }

    private fun studioDemande(): Intent {
        lateinit var intent: Intent
        // nextStartedActivity takes the next launch not yet read, so each call pairs with one
        // click.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        assertEquals(StudioActivity::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun quatreEntreesOuvrentLeStudioDontCelleDUneConversation() {
        lancer("maman")
        cliquer("+")
        studioDemande()
        cliquer("Studio")
        studioDemande()
        cliquer("Caméra")
        studioDemande()
        attendre("papa")
        compose.onAllNodesWithText("papa")[0].performClick()
        cliquer("Studio")
        // Started from papa's conversation, the cible extra carries the recipient id and the title
        // as a query string.
        assertEquals("recipient_id=2&titre=papa", studioDemande().getStringExtra("cible"))
    }

    @Test
    fun laPageSeChargeAvecLeCookieEtLesAutorisationsSuiventAndroid() {
        lancer("maman")
        attendre("Note à moi-même")
        // The session cookie the app stored after signing in, read from its preferences.
        val jeton = ApplicationProvider.getApplicationContext<Application>()
            .getSharedPreferences("galveto.session", 0).getString("cookie_session", null)
        // StudioActivity is built on its own with a group target, outside MainActivity.
        val controle = Robolectric.buildActivity(
            StudioActivity::class.java,
            Intent(ApplicationProvider.getApplicationContext(), StudioActivity::class.java).putExtra("cible", "group_id=1"),
        ).setup()
        val studio = controle.get()
        // The WebView is the first child of the content view.
        val vue = studio.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val adresse = System.getProperty("galveto.racine") + "studio?group_id=1"
        // The cible extra becomes the query of the studio address.
        assertEquals(adresse, shadowOf(vue).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(adresse).contains("private_chat_session=$jeton"))

        // La caméra est accordée par Android, le micro refusé : la page n'a que la caméra.
        shadowOf(studio.application).grantPermissions(Manifest.permission.CAMERA)
        val demande = Demande()
        shadowOf(vue).webChromeClient.onPermissionRequest(demande)
        // Only the permission not already held, the microphone, is asked of Android, and the test
        // answers that it is denied.
        shadowOf(studio).lastRequestedPermission.let { permissions ->
            assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), permissions.requestedPermissions)
            studio.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // The page receives only the video resource.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), demande.accordees)

        // Rien d'accordé par Android : la demande est refusée.
        shadowOf(studio.application).denyPermissions(Manifest.permission.CAMERA)
        val refus = Demande()
        shadowOf(vue).webChromeClient.onPermissionRequest(refus)
        // Every permission asked is answered as denied.
        shadowOf(studio).lastRequestedPermission.let { permissions ->
            studio.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, IntArray(permissions.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        // With nothing granted, the request is refused rather than granted with an empty list.
        assertTrue(refus.refusee)

        // fermer() de la page ferme le studio ; le retour aussi.
        val pont = shadowOf(vue).getJavascriptInterface("GalveTo")
        pont.javaClass.getMethod("fermer").also { it.isAccessible = true }.invoke(pont)
        // Runs pending main-thread work so that anything fermer posted is done before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(studio.isFinishing)
        // A second studio, built without a cible extra, checks that back finishes it as well.
        val autre = Robolectric.buildActivity(StudioActivity::class.java).setup().get()
        autre.onBackPressedDispatcher.onBackPressed()
        assertTrue(autre.isFinishing)
    }
}
