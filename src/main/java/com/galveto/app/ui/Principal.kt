/*
 * Hosts the signed-in account. It holds the shared states: the account state, the open
 * conversation and its messages, the games, the open game and the guesses. From those states it
 * chooses which screen to draw. A LaunchedEffect reads the realtime flow in an endless loop:
 * invitation frames that carry a game go to a dialog, and all other frames go to a
 * TrameTempsReelCollector that is given the same states. Accepting an invitation runs
 * RejoindrePartieAction with the `jeux` flag, and a second effect turns that flag into a switch to
 * the Jeux tab.
 */
package com.galveto.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.galveto.app.StudioActivity
import com.galveto.app.data.Api
import com.galveto.app.data.Conversation
import com.galveto.app.data.EtatInitial
import com.galveto.app.data.Message
import com.galveto.app.data.Partie
import com.galveto.app.ui.theme.Encre2 as encre2
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** Attente la plus longue entre deux reconnexions au temps réel, en millisecondes. */
private const val ATTENTE_MAX = 30_000L

/**
 * Écran du compte connecté : les onglets (Chats, Caméra, Jeux, Famille, Réglages), la
 * conversation ouverte et le temps réel, qui met à jour tous ces états.
 */
@Composable
fun EcranPrincipal(api: Api, etatInitial: EtatInitial, surDeconnexion: () -> Unit) {
    // Remembered without a key, so later etatInitial values passed in do not replace this state.
    val etat = remember { mutableStateOf(etatInitial) }
    val ouverte = remember { mutableStateOf<Conversation?>(null) }
    val messages = remember { mutableStateOf<List<Message>>(emptyList()) }
    val parties = remember { mutableStateOf<List<Partie>>(emptyList()) }
    val partieOuverte = remember { mutableStateOf<Partie?>(null) }
    val essais = remember { mutableStateOf<List<String>>(emptyList()) }
    val jeux = remember { mutableStateOf(false) }
    // A plain mutable holder shared by reference with the collector; it is not Compose state, so
    // changing it never causes a recomposition. It starts at 1000 ms.
    val attente = remember { Ref.LongRef().apply { element = 1000L } }
    var onglet by remember { mutableStateOf(Onglet.Chats) }
    var snake by remember { mutableStateOf(false) }
    var enfants by remember { mutableStateOf(false) }
    var invitation by remember { mutableStateOf<Invitation?>(null) }
    val contexte = LocalContext.current
    val portee = rememberCoroutineScope()

    // Le temps réel : chaque trame remet l'attente à une seconde ; après une coupure, on attend
    // puis on double l'attente avant de se reconnecter.
    LaunchedEffect(Unit) {
        // Built once and given the same state objects, so its writes reach the screens drawn
        // below.
        val collecteur = TrameTempsReelCollector(attente, etat, partieOuverte, essais, parties, messages, api, ouverte)
        while (true) {
            // The empty catch turns a stream error into a normal end of collect, so the loop goes
            // on to the delay instead of ending the effect.
            api.tempsReel().catch { }.collect { trame ->
                val partie = trame.partie
                // An invitation frame without a game is not shown as a dialog; it goes to the
                // collector like any other frame.
                if (trame.type == "invitation" && partie != null) {
                    invitation = Invitation(partie.id, partie.jeu, trame.texte ?: "")
                } else {
                    collecteur.emit(trame)
                }
            }
            // Waits use the current value before it doubles: 1 s, 2 s, 4 s, 8 s, 16 s, then min(32
            // s, 30 s) = 30 s for every later wait.
            delay(attente.element)
            attente.element = minOf(attente.element * 2, ATTENTE_MAX)
        }
    }
    // Une invitation acceptée ouvre la vue des jeux sur la partie.
    LaunchedEffect(jeux.value) {
        // The flag is reset after switching tabs so the next true value triggers this effect
        // again.
        if (jeux.value) {
            onglet = Onglet.Jeux
            jeux.value = false
        }
    }

    invitation?.let { inv ->
        AlertDialog(
            onDismissRequest = { invitation = null },
            confirmButton = {
                TextButton(onClick = {
                    invitation = null
                    portee.launch { RejoindrePartieAction(api, inv, parties, etat, partieOuverte, jeux).executer() }
                }) { Text("Rejoindre") }
            },
            dismissButton = { TextButton(onClick = { invitation = null }) { Text("Plus tard") } },
            title = { Text("Invitation", style = MaterialTheme.typography.titleLarge) },
            text = { Text(inv.texte, color = encre2, style = MaterialTheme.typography.bodyLarge) },
        )
    }

    // Caméra never becomes the selected tab; choosing it opens the studio instead.
    val surOnglet: (Onglet) -> Unit = { o ->
        if (o == Onglet.Camera) StudioActivity.ouvrir(contexte) else onglet = o
    }
    val e = etat.value
    val conversation = ouverte.value
    // Order of precedence: an open conversation, then the family view asked for from Réglages,
    // then the selected tab. The first family view returns to Réglages and the Famille tab returns
    // to Chats.
    when {
        conversation != null -> EcranConversation(api, etat, conversation, messages) { ouverte.value = null }
        enfants -> EcranFamille(api) { enfants = false }
        onglet == Onglet.Famille -> EcranFamille(api) { onglet = Onglet.Chats }
        onglet == Onglet.Reglages -> EcranReglages(api, e, onglet, surOnglet, { enfants = true }, surDeconnexion)
        // Opening a game clears the guesses. A drawn stroke has the nulls removed from each of its
        // elements and is appended to the open game's traits; with no game open, the stroke is
        // dropped.
        onglet == Onglet.Jeux -> EcranJeux(
            api, e.user.id, partieOuverte.value, parties.value, essais.value, snake,
            { snake = it }, { parties.value = it },
            { partieOuverte.value = it; essais.value = emptyList() },
            { trait ->
                partieOuverte.value?.let { p ->
                    partieOuverte.value = p.copy(etat = p.etat.copy(traits = p.etat.traits + listOf(trait.map { it.filterNotNull() })))
                }
            },
            { onglet = Onglet.Chats },
        )
        else -> {
            // Notes pour soi, une conversation par autre personne, une par groupe.
            val conversations = listOf<Conversation>(Conversation.Notes(e.user)) +
                e.users.filter { it.id != e.user.id }.map { Conversation.Personne(it, it.id in e.idsEnLigne) } +
                e.groups.map { Conversation.Groupe(it) }
            // Opening a conversation empties the messages first, so the previous conversation's
            // messages are not shown while the new ones load.
            AccueilKinetik(
                e, conversations,
                { messages.value = emptyList(); ouverte.value = it },
                { StudioActivity.ouvrir(contexte) },
                onglet, surOnglet,
            )
        }
    }
}

/** Texte d'aperçu d'un message dans la liste des conversations. */
fun apercuDe(message: Message): String = when {
    // Checked in order: deleted, then a non-blank body, then an image type, then a file name. An
    // image with a caption therefore shows its caption, and a message with none of these gives an
    // empty string.
    message.deleted -> "Message supprimé"
    !message.body.isNullOrBlank() -> message.body
    message.fichierMime?.startsWith("image/") == true -> "Photo"
    message.fichierNom != null -> "📎 ${message.fichierNom}"
    else -> ""
}
