/*
 * Tests the home list, one conversation and the real-time updates while signed in as maman, with
 * the other accounts writing through direct API calls. y() gives the top of a text's bounds in the
 * root, which the tests use to compare the order of rows.
 */
package com.galveto.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** L'accueil, une conversation et le temps réel, connecté comme « maman ». */
@Config(qualifiers = "h800dp")
class MessagerieTest : Banc() {
    /**
     * recipient_id 1 sends a message straight to maman; group_id sends it to a group instead.
     */
    private fun message(de: String, corps: String) = commeAutre(de, "POST", "api/messages", corps)

    private fun y(texte: String) = compose.onNodeWithText(texte).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun laccueilTrieLesConversationsEtMontreAperçusEtBadges() {
        message("papa", """{"body":"Bonjour maman","recipient_id":1}""")
        message("tonton", """{"body":"Salut","recipient_id":1}""")
        message("maman", """{"body":"À table","group_id":1}""")
        lancer("maman")
        attendre("Toi : À table")
        attendre("Salut")
        attendre("Bonjour maman")
        // The most recent conversation comes first: maman's group message, then tonton's, then
        // papa's, which was sent earliest.
        assertTrue(y("Toi : À table") < y("Salut") && y("Salut") < y("Bonjour maman"))
        // Exactly two nodes read "1", one unread count for each of the two conversations written
        // by others; maman's own message adds none.
        assertEquals(2, compose.onAllNodes(androidx.compose.ui.test.hasText("1")).fetchSemanticsNodes().size)
    }

    @Test
    fun uneConversationSeLitSEnvoieSeSupprimeEtRecoitUnePhoto() {
        message("papa", """{"body":"Bonjour maman","recipient_id":1}""")
        lancer("maman")
        cliquer("Bonjour maman")
        attendre("Bonjour maman")
        // Opening the conversation must report it as read, which shows up in the server's request
        // log.
        attendreQue { serveur.demandes.contains("POST /chat/api/lectures") }
        compose.onNode(hasSetTextAction()).performTextInput("Coucou papa")
        cliquer("Envoyer")
        attendre("Coucou papa")
        assertEquals("Coucou papa", serveur.messages.last().body)
        cliquer("Supprimer")
        attendre("Message supprimé")
        assertTrue(serveur.messages.last().deleted)

        // Un fichier choisi dans le sélecteur d'Android part au serveur et revient en image.
        val image = File.createTempFile("chat", ".png").apply { writeBytes(File("src/main/res/drawable/logo_kinetik.png").readBytes()) }
        cliquer("📎")
        // The file picker the app asked for is answered in the user's place, returning the
        // temporary file's URI with RESULT_OK.
        scenario.onActivity { activite ->
            val demande = shadowOf(activite).nextStartedActivityForResult
            shadowOf(activite).receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        attendre("Photo")
        assertEquals("image/png", serveur.messages.last().fichierMime)
        // The image is then downloaded back from the server's file path.
        attendreQue { serveur.demandes.any { it.startsWith("GET /chat/fichiers/") } }

        cliquer("←")
        attendre("Toi : Photo")
    }

    @Test
    fun leTempsReelApporteMessagesPresenceSuppressionsEtSeReconnecte() {
        lancer("maman")
        attendreQue { serveur.connexionsTempsReel == 1 }
        attendre("papa")
        // papa can be matched more than once; the first match opens his conversation.
        compose.onAllNodesWithText("papa")[0].performClick()
        attendre("Envoyer")
        // The reply's id is kept so this very message can be deleted later.
        val reponse = message("papa", """{"body":"Tu es là ?","recipient_id":1}""")
        attendre("Tu es là ?")
        message("tonton", """{"body":"Coucou","recipient_id":1}""")
        val id = Regex("\"id\":(\\d+)").find(reponse)!!.groupValues[1]
        commeAutre("papa", "DELETE", "api/messages/$id")
        attendre("Message supprimé")
        cliquer("←")
        attendre("Coucou")
        // Back on the home list, tonton's message shows with an unread count of 1.
        attendre("1")

        // lea se connecte : elle passe en ligne dans la liste.
        val socket = OkHttpClient().newWebSocket(
            Request.Builder().url(System.getProperty("galveto.racine")!!.replace("http", "ws") + "ws")
                .header("Cookie", "private_chat_session=" + serveur.jeton("lea")).build(),
            object : WebSocketListener() {},
        )
        // Opening a socket with lea's session, even with an empty listener, is what makes her
        // appear online.
        attendre("en ligne")
        socket.cancel()

        // Coupure du réseau : l'application rouvre sa connexion et reçoit de nouveau les messages.
        val avant = serveur.connexionsTempsReel
        // The count taken before the cut tells when the app has opened a new connection.
        serveur.couperTempsReel()
        attendreQue { serveur.connexionsTempsReel > avant }
        message("papa", """{"body":"Te revoilà","recipient_id":1}""")
        attendre("Te revoilà")
    }
}
