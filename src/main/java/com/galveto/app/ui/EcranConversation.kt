/*
 * Shows one conversation and lets the user send text or a file, delete their own messages and open
 * the studio. The message list lives in the caller's `messages` state. A keyed LaunchedEffect
 * loads that list once per conversation, and after that the screen only appends or replaces
 * entries. Once the last loaded message is marked read on the server, the unread count of this
 * conversation's preview in the shared `etat` is set to zero. Sends, uploads and deletions run in
 * the composition's coroutine scope, and any failure message goes into the local `erreur` text
 * under the header.
 */
package com.galveto.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galveto.app.StudioActivity
import com.galveto.app.data.Api
import com.galveto.app.data.Conversation
import com.galveto.app.data.EtatInitial
import com.galveto.app.data.Message
import com.galveto.app.data.Resultat
import com.galveto.app.ui.theme.AlerteAction as alerteAction
import com.galveto.app.ui.theme.Blanc as blanc
import com.galveto.app.ui.theme.Champ as champ
import com.galveto.app.ui.theme.Encre2 as encre2
import com.galveto.app.ui.theme.Page as page
import com.galveto.app.ui.theme.Tertiaire as tertiaire
import com.galveto.app.ui.theme.VertPale as vertPale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URLConnection

/**
 * Une conversation ouverte : ses messages (marqués lus au chargement), l'envoi d'un texte ou d'un
 * fichier, la suppression de ses propres messages et le studio pour cette conversation.
 */
@Composable
fun EcranConversation(
    api: Api,
    etat: MutableState<EtatInitial>,
    conversation: Conversation,
    messages: MutableState<List<Message>>,
    surRetour: () -> Unit,
) {
    // The context is used for the content resolver, for the image loader and for opening the
    // studio activity.
    val contexte = LocalContext.current
    // Remembered so the image loader is built once for this screen and not again at every
    // recomposition.
    val chargeur = remember { api.chargeurImages(contexte) }
    val portee = rememberCoroutineScope()
    // Read from the shared state; comparing it with each message's expediteurId decides bubble
    // side, colour and whether Supprimer is offered.
    val moi = etat.value.user.id
    var texte by remember { mutableStateOf("") }
    // Null hides the error line; a send clears it, but a later failure replaces it.
    var erreur by remember { mutableStateOf<String?>(null) }

    // Le badge de la conversation tombe à zéro une fois les messages lus.
    suspend fun marquerLu(dernier: Message) {
        // Only an Ok result updates the preview; on Echec nothing changes and no error is shown.
        if (api.marquerLu(conversation, dernier.id) is Resultat.Ok) {
            // If no preview exists under this key, the state is left untouched; otherwise a copied
            // EtatInitial with the entry replaced is assigned, so everything reading `etat`
            // recomposes.
            val cle = cleApercu(conversation)
            etat.value.apercus[cle]?.let { a ->
                etat.value = etat.value.copy(apercus = etat.value.apercus + (cle to a.copy(nonLus = 0)))
            }
        }
    }

    // Un envoi réussi rejoint la liste, sauf si le temps réel l'y a déjà mis.
    fun ajouter(r: Resultat<Message>) {
        // The check on id stops duplicates: if the realtime stream already added message 42, a
        // send that returns id 42 is not appended a second time.
        when (r) {
            is Resultat.Ok -> if (messages.value.none { it.id == r.valeur.id }) messages.value = messages.value + r.valeur
            is Resultat.Echec -> erreur = r.message
        }
    }

    // Keyed on the conversation, so passing another conversation reloads. On success the list is
    // replaced wholesale; on failure the previous list stays and only the error shows.
    LaunchedEffect(conversation) {
        when (val r = api.messages(conversation)) {
            is Resultat.Ok -> {
                messages.value = r.valeur
                // Only the newest message is sent as the read mark; an empty conversation makes no
                // call.
                r.valeur.lastOrNull()?.let { marquerLu(it) }
            }
            is Resultat.Echec -> erreur = r.message
        }
    }

    // GetContent gives null when the picker is cancelled, and then nothing happens.
    val choixFichier = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        portee.launch {
            // Keeps only the text after the last slash of the last path segment, so a segment
            // "docs/photo.jpg" gives "photo.jpg"; with no segment the name is "fichier".
            val nom = uri.lastPathSegment?.substringAfterLast('/') ?: "fichier"
            // MIME type order: what the content resolver reports, then a guess from the file name,
            // then application/octet-stream.
            val mime = contexte.contentResolver.getType(uri)
                ?: URLConnection.guessContentTypeFromName(nom) ?: "application/octet-stream"
            // The whole file is read into memory on the IO dispatcher; a null stream ends with
            // "Fichier illisible" and no upload.
            val contenu = withContext(Dispatchers.IO) {
                contexte.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }
            // The upload result goes through ajouter, so it gets the same duplicate check and
            // error handling as a text send.
            if (contenu == null) erreur = "Fichier illisible" else ajouter(api.televerser(conversation, nom, mime, contenu))
        }
    }

    Column(Modifier.fillMaxSize().background(page).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(champ).clickable(onClick = surRetour),
                contentAlignment = Alignment.Center,
            ) { Text("←", color = encre2, style = MaterialTheme.typography.titleLarge) }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the title the width that is left, which keeps the Studio button on
            // screen; long titles are cut to one line.
            Text(conversation.titre, Modifier.weight(1f), color = encre2, style = MaterialTheme.typography.displaySmall, maxLines = 1)
            // A group opens the studio with its group id; a person and notes to self both pass the
            // account id as destinataireId.
            TextButton(onClick = {
                when (conversation) {
                    is Conversation.Groupe -> StudioActivity.ouvrir(contexte, groupeId = conversation.groupe.id, titre = conversation.titre)
                    is Conversation.Personne -> StudioActivity.ouvrir(contexte, destinataireId = conversation.compte.id, titre = conversation.titre)
                    is Conversation.Notes -> StudioActivity.ouvrir(contexte, destinataireId = conversation.compte.id, titre = conversation.titre)
                }
            }) { Text("Studio") }
        }
        erreur?.let { Text(it, Modifier.padding(horizontal = 18.dp), color = alerteAction, style = MaterialTheme.typography.bodyMedium) }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying items by id keeps each bubble's identity when the list is replaced or when a
            // deleted message is swapped in.
            items(messages.value, key = { it.id }) { m ->
                val deMoi = m.expediteurId == moi
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (deMoi) Alignment.End else Alignment.Start) {
                    Column(
                        Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(18.dp))
                            .background(if (deMoi) vertPale else blanc).padding(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        // The sender's name is shown only on other people's messages, and only in
                        // groups.
                        if (!deMoi && conversation is Conversation.Groupe) {
                            Text(m.expediteur, color = tertiaire, style = MaterialTheme.typography.labelSmall)
                        }
                        val url = m.fichierUrl
                        // An image is drawn only for a message that is not deleted, has a file URL
                        // and has a MIME type starting with "image/"; other files appear only as
                        // the text from apercuDe.
                        if (!m.deleted && url != null && m.fichierMime?.startsWith("image/") == true) {
                            AsyncImage(
                                model = api.adresseFichier(url), contentDescription = m.fichierNom,
                                imageLoader = chargeur, modifier = Modifier.size(200.dp),
                            )
                        }
                        Text(apercuDe(m), color = if (m.deleted) tertiaire else encre2, style = MaterialTheme.typography.bodyLarge)
                    }
                    // Supprimer is offered only on the user's own messages that are not already
                    // deleted.
                    if (deMoi && !m.deleted) {
                        Text(
                            "Supprimer",
                            Modifier.clickable {
                                portee.launch {
                                    // The server's returned message replaces the one with the same
                                    // id in place instead of being removed, so the bubble stays
                                    // and shows its deleted text in the muted colour.
                                    when (val r = api.supprimerMessage(m.id)) {
                                        is Resultat.Ok -> messages.value = messages.value.map { if (it.id == m.id) r.valeur else it }
                                        is Resultat.Echec -> erreur = r.message
                                    }
                                }
                            }.padding(4.dp),
                            color = tertiaire, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { choixFichier.launch("*/*") }) { Text("📎") }
            OutlinedTextField(texte, { texte = it }, Modifier.weight(1f), placeholder = { Text("Message") })
            // The trimmed text is captured, and the field and error are cleared before the request
            // starts. The button is disabled while the field is blank.
            TextButton(
                onClick = {
                    val envoi = texte.trim()
                    texte = ""
                    erreur = null
                    portee.launch { ajouter(api.envoyer(conversation, envoi)) }
                },
                enabled = texte.isNotBlank(),
            ) { Text("Envoyer") }
        }
    }
}
