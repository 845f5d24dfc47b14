/*
 * Runs the account flows end to end on the Banc. Each test launches the app against the
 * replacement server, types into text fields and clicks buttons by their text. Some tests then
 * check the accounts stored on the server. Text fields are addressed by their position among nodes
 * that accept text; on the login screen the tests use 0 for the identifier and 1 for the password.
 */
package com.galveto.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Démarrage, connexion, création de compte et mot de passe oublié, depuis MainActivity. */
class CompteTest : Banc() {
    /**
     * Replacement rather than input, so a field that already holds text, like the identifier
     * retyped below, is overwritten.
     */
    private fun saisir(index: Int, texte: String) {
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(texte)
    }

    @Test
    fun sansSessionNiServeurLEcranDeConnexionSAffiche() {
        // The server is stopped before launch, and the login screen is still expected to appear.
        serveur.arreter()
        lancer()
        attendre("Se connecter")
    }

    @Test
    fun uneSessionOuvreLaMessagerieEtSurvitAuRedemarrage() {
        lancer()
        attendre("Se connecter")
        saisir(0, "maman"); saisir(1, "soleil")
        cliquer("Se connecter")
        attendre("Note à moi-même")
        // The second launch passes no account, so reaching the conversation list again depends
        // only on what the first login stored.
        scenario.close()
        lancer()
        attendre("Note à moi-même")
    }

    @Test
    fun unMotDePasseRefuseAfficheLeMessageDuServeur() {
        lancer()
        attendre("Se connecter")
        saisir(0, "maman"); saisir(1, "faux")
        cliquer("Se connecter")
        attendre("Identifiant ou mot de passe incorrect")
    }

    /**
     * Sequence: the age checkbox is asked for first, then "maman" is refused as taken, then
     * "mamie" is created and stays pending on the server.
     */
    @Test
    fun creerUnCompteDemandeLaCaseDesQuinzeAnsPuisAttendLaValidation() {
        lancer()
        attendre("Créer un compte")
        saisir(0, "maman"); saisir(1, "tricot")
        cliquer("Créer un compte")
        attendre("Coche « 15 ans ou plus »", partiel = true)
        // Scrolled into view first, because the checkbox may sit below the fold.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        cliquer("Créer un compte")
        attendre("Cet identifiant est déjà pris")
        saisir(0, "mamie")
        cliquer("Créer un compte")
        attendre("Compte créé", partiel = true)
        assertTrue(serveur.compte("mamie").enAttente)
    }

    @Test
    fun motDePasseOublieQuestionPuisReponse() {
        lancer()
        cliquer("Mot de passe oublié ?")
        dansDialogue(0).performTextInput("maman")
        cliquer("Continuer")
        // In this dialog, field 0 takes the answer and field 1 takes the new password; "Médor" is
        // refused before "filou" is accepted.
        attendre("Ton premier animal ?")
        dansDialogue(0).performTextInput("Médor")
        dansDialogue(1).performTextInput("nouveau")
        cliquer("Changer le mot de passe")
        attendre("Ce n'est pas la bonne réponse")
        // Replacement, because the answer field still holds the rejected text.
        dansDialogue(0).performTextReplacement("filou")
        cliquer("Changer le mot de passe")
        attendre("Note à moi-même")
        assertEquals("nouveau", serveur.compte("maman").password)
    }
}
