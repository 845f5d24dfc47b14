/*
 * Unit tests run under Robolectric without any screen. They cover the snake rules, the way
 * TrameTempsReelCollector folds real-time frames into shared states, the error messages
 * Api.etatInitial returns for each kind of failure, and the short dates produced by quandCourt.
 */
package com.galveto.app

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.galveto.app.data.Api
import com.galveto.app.data.Apercu
import com.galveto.app.data.Conversation
import com.galveto.app.data.EtatInitial
import com.galveto.app.data.Message
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat
import com.galveto.app.data.TrameTempsReel
import com.galveto.app.data.Utilisateur
import com.galveto.app.ui.EtatSnake
import com.galveto.app.ui.TrameTempsReelCollector
import com.galveto.app.ui.avancer
import com.galveto.app.ui.mursDuNiveau
import com.galveto.app.ui.quandCourt
import com.galveto.app.ui.tourner
import java.time.OffsetDateTime
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Les règles sur lesquelles reposent les jobs : le snake, le temps réel, les erreurs de l'Api, les dates. */
@RunWith(RobolectricTestRunner::class)
class ReglesTest {
    @Test
    fun leSnakeMangeGranditEtMeurtContreUnMurLeBordOuLuiMeme() {
        // The body is listed head first; moving right (0, 1), the head at (1, 3) steps onto the
        // apple at (1, 4).
        val depart = EtatSnake(listOf(1 to 3, 1 to 2, 1 to 1), 0 to 1, 1 to 4, emptySet())
        val mange = depart.avancer()
        // Eating keeps the tail, so the body grows from 3 to 4 cells and scores a point, and the
        // new apple lands off the body.
        assertEquals(listOf(1 to 4, 1 to 3, 1 to 2, 1 to 1), mange.corps)
        assertEquals(1, mange.points)
        assertFalse(mange.pomme in mange.corps)
        // Pas de demi-tour sur soi-même.
        assertEquals(0 to 1, depart.tourner(0, -1).direction)
        // Moving up, (-1, 0), from row 0 leaves the board and kills the snake.
        assertFalse(depart.copy(corps = listOf(0 to 3, 0 to 2), direction = -1 to 0).avancer().vivant)
        // A wall added on the apple's cell (1, 4), next to level 2's walls, kills the snake on its
        // next step.
        assertFalse(depart.copy(murs = mursDuNiveau(2) + (1 to 4)).avancer().vivant)
        // The head at (2, 2) moving down reaches (3, 2), which is still part of the body rather
        // than the tail, so the snake dies.
        val boucle = EtatSnake(listOf(2 to 2, 2 to 3, 3 to 3, 3 to 2, 3 to 1), 1 to 0, 9 to 9, emptySet())
        assertFalse(boucle.avancer().vivant)
        // Level 1 has no walls, and level 3 has more walls than level 2.
        assertTrue(mursDuNiveau(1).isEmpty() && mursDuNiveau(2).size < mursDuNiveau(3).size)
    }

    private val moi = Utilisateur(1, "maman")
    private val papa = Utilisateur(2, "papa")
    private fun message(id: Int, de: Int, a: Int?, groupe: Int? = null, deleted: Boolean = false) =
        Message(id, de, if (de == 1) "maman" else "papa", a, groupe, body = "m$id", deleted = deleted)

    @Test
    fun leTempsReelCompteLesNonLusEtNeRemplaceQueLeDernierAperçu() = runBlocking {
        // The collector is built on plain mutable states, and frames are handed to it directly
        // through emit.
        val api = Api(ApplicationProvider.getApplicationContext())
        // Key p:2 is the private conversation with papa (id 2); it starts with one unread message.
        val etat = mutableStateOf(EtatInitial(moi, users = listOf(moi, papa), apercus = mapOf("p:2" to Apercu(5, "ancien", nonLus = 1))))
        // Starts with 25 earlier guesses so that the cap can be seen at work.
        val essais = mutableStateOf(List(25) { "e$it" })
        val partie = mutableStateOf<Partie?>(Partie(7, "dessin"))
        // attente starts at 16 000; the first frame received sets it to 1000.
        val attente = Ref.LongRef().apply { element = 16_000L }
        val collecteur = TrameTempsReelCollector(
            attente, etat, partie, essais, mutableStateOf(emptyList()), mutableStateOf(emptyList()), api, mutableStateOf<Conversation?>(null),
        )
        // Message 6, from papa to maman, replaces the old preview of p:2 and counts as unread.
        collecteur.emit(TrameTempsReel("message", message = message(6, 2, 1)))
        assertEquals(1000L, attente.element)
        assertEquals(Apercu(6, "m6", "papa", false, "", 2), etat.value.apercus["p:2"])
        // Un message à moi-même (notes) ou de moi ne compte pas ; un ancien ne remplace pas le nouveau.
        collecteur.emit(TrameTempsReel("message", message = message(8, 1, 1)))
        // Message 8, from maman to herself, opens key p:1 with no unread messages.
        assertEquals(0, etat.value.apercus.getValue("p:1").nonLus)
        // Message 4 is older than 6, so the preview keeps id 6.
        collecteur.emit(TrameTempsReel("message", message = message(4, 2, 1)))
        assertEquals(6, etat.value.apercus.getValue("p:2").dernierId)
        // Une suppression ne change l'aperçu que s'il montrait ce message.
        collecteur.emit(TrameTempsReel("delete", message = message(3, 2, 1, deleted = true)))
        assertEquals("m6", etat.value.apercus.getValue("p:2").apercu)
        collecteur.emit(TrameTempsReel("delete", message = message(6, 2, 1, deleted = true)))
        assertEquals("Message supprimé", etat.value.apercus.getValue("p:2").apercu)
        // Les propositions : la plus récente en tête, 21 au plus ; un trait vide efface le dessin.
        collecteur.emit(TrameTempsReel("jeu_proposition", auteur = "papa", texte = "chat"))
        // 25 guesses plus the new one make 26; keeping 21 drops the five oldest, and the new guess
        // goes first.
        assertEquals(21, essais.value.size)
        assertEquals("papa : chat", essais.value.first())
        collecteur.emit(TrameTempsReel("jeu_trait", partieId = 7, trait = listOf(listOf(1, 2))))
        // The second stroke is empty, which clears game 7's drawing, so no stroke remains.
        collecteur.emit(TrameTempsReel("jeu_trait", partieId = 7, trait = emptyList()))
        assertTrue(partie.value!!.etat.traits.isEmpty())
    }

    @Test
    fun lApiRendLesErreursLisibles() = runBlocking {
        // The three queued replies answer the next three calls in order: a 403 with a detail, a
        // 500 with plain text, and a 200 whose body is not JSON.
        val serveur = MockWebServer()
        serveur.enqueue(MockResponse().setResponseCode(403).setBody("""{"detail":"Refusé"}"""))
        serveur.enqueue(MockResponse().setResponseCode(500).setBody("panne"))
        serveur.enqueue(MockResponse().setBody("pas du json"))
        serveur.start()
        // Api is built only after this property points it at the mock server; finally clears it so
        // later tests don't see it.
        System.setProperty("galveto.racine", serveur.url("/chat/").toString())
        try {
            val api = Api(ApplicationProvider.getApplicationContext())
            // The detail field of the JSON error becomes the message; a reply without one gives
            // the status code instead.
            assertEquals(Resultat.Echec("Refusé"), api.etatInitial())
            assertEquals(Resultat.Echec("Erreur 500"), api.etatInitial())
            assertTrue((api.etatInitial() as Resultat.Echec).message.startsWith("Reponse du serveur incomprise"))
            // Once the server is shut down, no connection can be made, which gives the unreachable
            // message.
            serveur.shutdown()
            assertEquals(Resultat.Echec("Serveur injoignable"), api.etatInitial())
        } finally {
            System.clearProperty("galveto.racine")
        }
    }

    @Test
    fun lesDatesDesAperçusSontCourtes() {
        val maintenant = OffsetDateTime.now()
        // A time from today shows hour:minutes in the device's zone, with only the minutes padded
        // to two digits; yesterday shows hier; a date 30 days back shows day/month.
        assertEquals(maintenant.atZoneSameInstant(java.time.ZoneId.systemDefault()).let { "${it.hour}:%02d".format(it.minute) }, quandCourt(maintenant.toString()))
        assertEquals("hier", quandCourt(maintenant.minusDays(1).toString()))
        assertEquals(maintenant.minusDays(30).atZoneSameInstant(java.time.ZoneId.systemDefault()).let { "%02d/%02d".format(it.dayOfMonth, it.monthValue) }, quandCourt(maintenant.minusDays(30).toString()))
        // An unreadable date gives an empty text rather than an error.
        assertEquals("", quandCourt("illisible"))
    }
}
