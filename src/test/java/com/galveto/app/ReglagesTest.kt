/*
 * Tests the settings tab: saving a recovery question, changing the password after a wrong attempt,
 * opening the download link of a newer version, and logging out so that a restart shows the login
 * screen. reglages() starts the app as the given account and waits for the security section.
 */
package com.galveto.app

import android.content.Intent
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Les réglages, depuis l'onglet Réglages de MainActivity. */
class ReglagesTest : Banc() {

    private fun reglages(compte: String) {
        lancer(compte)
        cliquer("Réglages")
        attendre("SÉCURITÉ")
    }

    @Test
    fun laQuestionDeSecoursSEnregistre() {
        reglages("papa")
        attendre("à définir")
        cliquer("Question de secours")
        attendre("Choisis une question de secours")
        // Sous Robolectric, la liste chargée ne s'affiche dans le dialogue qu'à sa prochaine recomposition.
        dansDialogue(0).performTextInput("Lyon")
        cliquer("Ta ville de naissance ?")
        cliquer("Enregistrer")
        attendre("posée")
        // The chosen question is read back from the server's account record.
        assertEquals("Ta ville de naissance ?", serveur.compte("papa").question)
    }

    @Test
    fun leMotDePasseChangeEtUnAncienFauxEstRefuse() {
        reglages("papa")
        cliquer("Changer mon mot de passe")
        dansDialogue(0).performTextInput("faux")
        dansDialogue(1).performTextInput("soleil2")
        cliquer("Changer")
        attendre("Mot de passe actuel incorrect")
        // Replacing the text clears the wrong value before the current password is entered.
        dansDialogue(0).performTextReplacement("lune")
        cliquer("Changer")
        // Success is checked on the server, whose stored password becomes the new one.
        attendreQue { serveur.compte("papa").password == "soleil2" }
    }

    @Test
    fun uneVersionPlusRecenteSeTelecharge() {
        reglages("papa")
        cliquer("version 0.5.0 disponible")
        scenario.onActivity { activite ->
            val intent = shadowOf(activite).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The expected address is the server root without its trailing slash, followed by the
            // download path.
            assertEquals(System.getProperty("galveto.racine")!!.trimEnd('/') + "/telechargements/kinetik-25.apk", intent.dataString)
        }
    }

    @Test
    fun seDeconnecterRameneALaConnexionEtOublieLaSession() {
        reglages("papa")
        cliquer("Se déconnecter")
        attendre("Se connecter")
        // The activity is closed and started again with no account, to check that the session was
        // not kept.
        scenario.close()
        lancer()
        attendre("Se connecter")
        assertFalse(compose.onAllNodes(androidx.compose.ui.test.hasText("Note à moi-même")).fetchSemanticsNodes().isNotEmpty())
    }
}
