/*
 * Tests the games tab of MainActivity signed in as maman, while papa and tonton act through direct
 * API calls. Each test checks both the screen texts and the server's recorded games. The helpers
 * create a game as another account and take its id from the JSON reply, read a game by id or the
 * newest one under the server's lock, and post a move. jeux() opens the tab only after the app's
 * real-time connection is counted, so invitations and game frames sent by the server reach the
 * app.
 */
package com.galveto.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Les jeux, depuis l'onglet Jeux de MainActivity, connecté comme « maman » ; papa joue de son côté. */
@Config(qualifiers = "h800dp")
class JeuxTest : Banc() {
    /**
     * Creates a game with seul false for the given account. idDe takes the digits after the first
     * "id": in the raw reply text, without parsing the JSON.
     */
    private fun creer(compte: String, jeu: String) = idDe(commeAutre(compte, "POST", "api/jeux", """{"jeu":"$jeu","seul":false}"""))
    private fun idDe(reponse: String) = Regex("\"id\":(\\d+)").find(reponse)!!.groupValues[1].toInt()
    /**
     * Both lookups lock the server, whose game list can change while requests are handled; first
     * throws if no game has that id.
     */
    private fun partie(id: Int) = synchronized(serveur) { serveur.parties.first { it.id == id } }
    private fun derniere() = synchronized(serveur) { serveur.parties.last() }
    private fun coup(compte: String, id: Int, corps: String) = commeAutre(compte, "POST", "api/jeux/$id/coup", corps)

    private fun jeux() {
        lancer("maman")
        // Exactly one real-time connection is awaited so that the app is subscribed before
        // anything else happens.
        attendreQue { serveur.connexionsTempsReel == 1 }
        cliquer("Jeux")
        attendre("Le jeu du dessin")
    }

    @Test
    fun laSalleListeCreeRejointFermeEtMontreUnRefus() {
        // Two games exist before the app opens: one filled by papa and tonton, and one where papa
        // waits alone.
        val pleine = creer("papa", "p4")
        commeAutre("tonton", "POST", "api/jeux/$pleine/rejoindre", "{}")
        val libre = creer("papa", "p4")
        jeux()
        attendre("papa contre tonton · Puissance 4")
        // Watching the full table shows the refusal; maman then creates her own Puissance 4 game
        // and leaves it waiting.
        cliquer("Regarder")
        attendre("La table est pleine")
        cliquer("Nouvelle partie de Puissance 4")
        attendre("On attend un adversaire…")
        cliquer("←")
        attendre("en attente d'un adversaire")
        cliquer("Reprendre")
        attendre("On attend un adversaire…")
        cliquer("←")
        // The cross closes maman's waiting game, leaving only papa's two games on the server.
        cliquer("✕")
        attendreQue { serveur.parties.size == 2 }
        // Joining the free game seats maman second, so papa, seated first, has the turn.
        cliquer("Rejoindre")
        attendre("Au tour de papa")
        assertEquals(listOf("papa", "maman"), partie(libre).joueurs.map { it.username })
    }

    @Test
    fun puissance4ChacunSonTourPuisQuitterEtRejouer() {
        val id = creer("papa", "p4")
        jeux()
        cliquer("Rejoindre")
        attendre("Au tour de papa")
        coup("papa", id, """{"colonne":3}""")
        attendre("À toi de jouer")
        compose.onNodeWithTag("colonne 4").performClick()
        attendre("Au tour de papa")
        // The grid is a string read row by row, 7 cells per row. Papa played column 3, so maman's
        // disc in the empty column 4 falls to the bottom row 5, at index 5*7+4 = 39. It is marked
        // '2' for the second seat.
        assertEquals('2', partie(id).etat.grille!![5 * 7 + 4])
        cliquer("Quitter la partie")
        attendre("Nouvelle partie de Puissance 4")
        // After maman leaves, papa is the only one seated.
        assertEquals("papa", partie(id).joueurs.single().username)

        // Une partie gagnée par papa : la table finie propose de rejouer.
        val finie = creer("papa", "p4")
        attendre("papa t'invite : Puissance 4")
        compose.onNode(hasText("Rejoindre") and hasAnyAncestor(isDialog())).performClick()
        attendre("Au tour de papa")
        // Papa stacks column 0 while maman answers in column 1; papa's fourth disc in column 0
        // makes a line of four, and he wins.
        repeat(3) { coup("papa", finie, """{"colonne":0}"""); coup("maman", finie, """{"colonne":1}""") }
        coup("papa", finie, """{"colonne":0}""")
        attendre("papa a gagné")
        cliquer("Rejouer")
        attendre("On attend un adversaire…")
        // Replaying creates a fresh game of the same kind, which becomes the last one in the
        // server's list.
        assertEquals("p4", derniere().jeu)
    }

    @Test
    fun serpentCommenceDirigeEtRejoue() {
        jeux()
        cliquer("Serpent — avec les copains")
        attendre("On attend les copains…")
        val id = derniere().id
        cliquer("Commencer")
        // Starting alone is refused; once papa joins through the API, the same button starts the
        // game.
        attendre("Il faut être au moins deux pour commencer")
        commeAutre("papa", "POST", "api/jeux/$id/rejoindre", "{}")
        cliquer("Commencer")
        attendre("Attrape les pommes, évite tout le monde")
        cliquer("↓")
        // After one step down, the head of maman's snake (the first of its cells) is expected at
        // (4, 3).
        attendreQue { partie(id).etat.serpents[0].corps.first() == listOf(4, 3) }
        // Le serpent de papa sort de l'aire : maman gagne, puis rejoue.
        repeat(8) { coup("papa", id, """{"direction":[-1,0]}""") }
        attendre("Tu as gagné !")
        cliquer("Rejouer")
        // The replay is done once a game other than the finished one has become the newest.
        attendreQue { derniere().id != id }
        assertEquals("serpent", derniere().jeu)
    }

    @Test
    fun leDessinateurChoisitDessineEtLesPropositionsSAffichent() {
        // Frames reach the listener on OkHttp's own thread, hence a thread-safe list.
        val traits = CopyOnWriteArrayList<String>()
        jeux()
        cliquer("Le jeu du dessin")
        attendre("On attend les copains…")
        val id = derniere().id
        commeAutre("papa", "POST", "api/jeux/$id/rejoindre", "{}")
        // Papa's own socket carries his session token from the server as its cookie, and it keeps
        // every frame that mentions jeu_trait.
        val socketPapa = OkHttpClient().newWebSocket(
            Request.Builder().url(System.getProperty("galveto.racine")!!.replace("http", "ws") + "ws")
                .header("Cookie", "private_chat_session=" + serveur.jeton("papa")).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { if ("jeu_trait" in text) traits += text }
            },
        )
        cliquer("Commencer")
        attendre("Choisis le mot à faire deviner")
        // The word is taken from the game state held by the server, the first of those offered to
        // the drawer.
        val mot = partie(id).etat.mots.first()
        cliquer(mot)
        attendre("Dessine : $mot")
        // One 300 ms swipe on the board must give exactly one stroke, both sent to papa's socket
        // and stored in the game.
        compose.onNodeWithTag("tableau").performTouchInput { swipe(Offset(20f, 20f), Offset(200f, 150f), 300) }
        attendreQue { traits.isNotEmpty() }
        assertEquals(1, partie(id).etat.traits.size)
        coup("papa", id, """{"proposition":"une girouette"}""")
        attendre("papa : une girouette")
        socketPapa.cancel()

        // À la table de papa, maman devine depuis l'application.
        val autre = creer("papa", "dessin")
        attendre("papa t'invite : Le dessin")
        compose.onNode(hasText("Rejoindre") and hasAnyAncestor(isDialog())).performClick()
        // La table s'ouvre une fois maman assise : papa ne commence qu'après.
        attendre("On attend les copains…")
        commeAutre("papa", "POST", "api/jeux/$autre/commencer", "{}")
        attendre("papa dessine… devine !")
        // While guessing, the guess field is the only node that accepts text; onNode would fail if
        // several nodes matched.
        compose.onNode(hasSetTextAction()).performTextInput("un bateau")
        cliquer("Proposer")
        attendre("maman : un bateau")
    }

    @Test
    fun leSnakeSoloAvanceMeurtEtChangeDeVitesseEtDeNiveau() {
        jeux()
        cliquer("Snake")
        // The settings line first shows the defaults, then the chosen speed and level together.
        attendre("Normal · niveau 1")
        cliquer("Rapide")
        cliquer("Niveau 2")
        attendre("Rapide · niveau 2")
        cliquer("Commencer")
        // Droit devant, il finit contre le bord.
        attendre("Perdu !", partiel = true)
        cliquer("Rejouer")
        // Several ← nodes can be on screen; the first one leads back to the games list.
        compose.onAllNodesWithText("←")[0].performClick()
        attendre("Le jeu du dessin")
    }

    @Test
    fun uneInvitationOuvreLaPartie() {
        lancer("maman")
        // The invitation travels over the real-time connection, so that connection is awaited
        // before papa creates the game.
        attendreQue { serveur.connexionsTempsReel == 1 }
        val id = creer("papa", "p4")
        attendre("papa t'invite : Puissance 4")
        cliquer("Rejoindre")
        attendre("Au tour de papa")
        assertTrue(partie(id).joueurs.any { it.username == "maman" })
    }
}
