/*
 * Tests the family screens while signed in as the parent maman: listing and registering children,
 * adding a guardian, changing a child's password, reading a child's log, and checking that a child
 * account has no such entry. Several checks bypass the UI. They call the API as another account or
 * through a fresh OkHttp login, and they read the server's account records.
 */
package com.galveto.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** La famille, depuis l'onglet Famille et Réglages → « Mes enfants », connecté comme « maman ». */
class FamilleTest : Banc() {
    /**
     * Picks the index-th node that accepts text input, counted over the whole screen, so the
     * on-screen order of the fields decides which one gets filled.
     */
    private fun champ(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    private fun famille() {
        lancer("maman")
        attendre("Famille")
        // Le titre de l'accueil dit aussi « Famille » : l'onglet est le dernier.
        compose.onAllNodesWithText("Famille").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        attendre("Parents : maman, papa")
    }

    @Test
    fun lOngletFamilleListeLesEnfantsEtInscritUnEnfantQuiSeConnecte() {
        famille()
        attendre("lea")
        champ(0).performTextInput("hugo")
        champ(1).performTextInput("bulle")
        cliquer("Inscrire")
        // The account list is read while holding the server's lock, because the app's request may
        // be changing it at the same time.
        attendreQue { synchronized(serveur) { serveur.comptes.any { it.username == "hugo" } } }
        attendre("Parents : maman")
        assertTrue(serveur.compte("hugo").enfant)
        // The raw JSON of api/me, called as hugo, must mark him as a child.
        assertTrue(commeAutre("hugo", "GET", "api/me").contains("\"is_child\":true"))
        assertTrue(commeConnexion("hugo", "bulle"))
    }

    @Test
    fun ajouterUnParentEtUnIdentifiantInconnu() {
        famille()
        cliquer("Ajouter un parent")
        dansDialogue(0).performTextInput("personne")
        cliquer("Valider")
        // The error for an unknown username is awaited first; the dialog is then reopened for a
        // known account, which joins the parent list.
        attendre("Aucun compte « personne »")
        cliquer("Ajouter un parent")
        dansDialogue(0).performTextInput("tonton")
        cliquer("Valider")
        attendre("Parents : maman, papa, tonton")
    }

    @Test
    fun leMotDePasseDUnEnfantChangeEtIlSeConnecteAvec() {
        famille()
        cliquer("Mot de passe")
        dansDialogue(0).performTextInput("arcenciel")
        cliquer("Valider")
        attendre("Mot de passe de lea changé")
        assertTrue(commeConnexion("lea", "arcenciel"))
    }

    @Test
    fun leJournalMeleMessagesEtEvenementsDepuisLesReglages() {
        // The child logs in and writes through the API before the parent's app starts, so the log
        // must show both a login event with its IP and the message shown as sender → recipient.
        commeConnexion("lea", "etoile")
        commeAutre("lea", "POST", "api/messages", """{"body":"Coucou maman","recipient_id":1}""")
        lancer("maman")
        cliquer("Réglages")
        cliquer("Mes enfants")
        cliquer("Journal")
        attendre("Journal de lea")
        attendre("connexion")
        attendre("ip 127.0.0.1", partiel = true)
        attendre("lea → maman")
        attendre("Coucou maman")
        // Going back from the log returns to the family section, recognised by its registration
        // heading.
        cliquer("←")
        attendre("INSCRIRE UN ENFANT")
    }

    @Test
    fun unCompteEnfantNaPasMesEnfants() {
        lancer("lea")
        cliquer("Réglages")
        attendre("COMPTE ENFANT")
        // Counting the matches lets zero nodes pass as the expected result, where a single-node
        // lookup would fail.
        assertEquals(0, compose.onAllNodesWithText("Mes enfants").fetchSemanticsNodes().size)
    }

    /** Une connexion par l'API, comme le téléphone de l'enfant : vrai si le serveur l'accepte. */
    private fun commeConnexion(nom: String, motDePasse: String): Boolean =
        okhttp3.OkHttpClient().newCall(
            okhttp3.Request.Builder().url(System.getProperty("galveto.racine") + "api/login")
                .post(okhttp3.RequestBody.Companion.run { """{"username":"$nom","password":"$motDePasse"}""".toRequestBody(null) }).build()
        ).execute().use { it.isSuccessful }
}
