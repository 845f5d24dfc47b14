package com.galveto.app

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galveto.stubs.ServeurChat
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Le banc d'essai : le serveur de remplacement, puis MainActivity lancée contre lui. */
@RunWith(RobolectricTestRunner::class)
abstract class Banc {
    /**
     * JUnit needs the rule through a public getter. The empty rule fits because ActivityScenario,
     * not the rule, launches the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    val serveur = ServeurChat()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun demarrerServeur() {
        // Every test reaches the stub server through the root URL stored in galveto.racine.
        System.setProperty("galveto.racine", serveur.demarrer())
    }

    @After
    fun arreterServeur() {
        // scenario is set only when lancer ran. The activity is closed before the server stops.
        if (::scenario.isInitialized) scenario.close()
        serveur.arreter()
        // Clearing the property keeps a stopped server's root from reaching the next test.
        System.clearProperty("galveto.racine")
    }

    /** Lance l'application, avec la session de [compte] déjà enregistrée s'il est donné. */
    fun lancer(compte: String? = null) {
        if (compte != null) {
            // commit() writes synchronously, so the session is stored before the activity starts.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("galveto.session", Context.MODE_PRIVATE)
                .edit().putString("cookie_session", serveur.jeton(compte)).commit()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Un appel au serveur de remplacement au nom d'un autre compte, comme le ferait son téléphone. */
    fun commeAutre(compte: String, methode: String, chemin: String, corps: String? = null): String =
        OkHttpClient().newCall(
            Request.Builder().url(System.getProperty("galveto.racine") + chemin)
                .header("Cookie", "private_chat_session=" + serveur.jeton(compte))
                .method(methode, corps?.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { it.body!!.string() }

    /** Le champ de saisie n° [index] du dialogue ouvert. */
    fun dansDialogue(index: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]

    fun attendre(texte: String, partiel: Boolean = false) = attendreQue {
        compose.onAllNodesWithText(texte, substring = partiel).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * waitForIdle on every poll lets recomposition settle before the check. After 8 s waitUntil
     * throws and the test fails.
     */
    fun attendreQue(condition: () -> Boolean) = compose.waitUntil(8_000) { compose.waitForIdle(); condition() }

    fun cliquer(texte: String, partiel: Boolean = false) {
        attendre(texte, partiel)
        val noeud = compose.onNodeWithText(texte, substring = partiel)
        // Sous le pli, un clic tombe hors de l'écran : on fait d'abord défiler jusqu'au nœud.
        runCatching { noeud.performScrollTo() }
        noeud.performClick()
    }
}
