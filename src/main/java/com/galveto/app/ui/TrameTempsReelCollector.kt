/*
 * Applies each real-time frame to shared Compose states, choosing the work by the frame's type
 * string. Game frames update the game list, the open game and the proposal log. Presence and
 * delete frames update the initial state and messages. Message frames append to the open
 * conversation and refresh per-conversation previews, and a private message from a sender missing
 * from the user list triggers a full reload of the initial state.
 */
package com.galveto.app.ui

import androidx.compose.runtime.MutableState
import com.galveto.app.data.Api
import com.galveto.app.data.Apercu
import com.galveto.app.data.Conversation
import com.galveto.app.data.EtatInitial
import com.galveto.app.data.Message
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat
import com.galveto.app.data.TrameTempsReel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class TrameTempsReelCollector(private val attente: Ref.LongRef, private val etat: MutableState<EtatInitial>, private val partieOuverte: MutableState<Partie?>, private val essais: MutableState<List<String>>, private val parties: MutableState<List<Partie>>, private val messages: MutableState<List<Message>>, private val api: Api, private val ouverte: MutableState<Conversation?>) : FlowCollector<TrameTempsReel> {
    override suspend fun emit(value: TrameTempsReel) {
        // Runs before the type dispatch, so every frame, even one with an unknown type, resets the
        // shared delay to 1000.
        attente.element = 1000L
        when (value.type) {
            "jeu_trait" -> {
                partieOuverte.value?.let { partie ->
                    value.partieId?.let { id ->
                        if (id == partie.id) {
                            val trait = value.trait
                            // A null or empty stroke clears all strokes; any other stroke is
                            // appended, so [a, b] plus c gives [a, b, c]. Frames for a different
                            // game id are ignored.
                            partieOuverte.value = partie.copy(etat = partie.etat.copy(traits = if (trait.isNullOrEmpty()) emptyList() else partie.etat.traits + listOf(trait)))
                        }
                    }
                }
            }

            "jeu" -> {
                value.partie?.let { nouvelle ->
                    parties.value = parties.value.filterNot { it.id == nouvelle.id } + nouvelle
                    if (partieOuverte.value?.id == nouvelle.id) {
                        partieOuverte.value = nouvelle
                    }
                }
            }

            "jeu_proposition" -> {
                // The newest proposal goes first and at most 20 older ones are kept, so the log
                // never exceeds 21 entries. A missing author or text becomes an empty string.
                essais.value = listOf((value.auteur ?: "") + " : " + (value.texte ?: "")) + essais.value.take(20)
            }

            "presence" -> {
                value.idsEnLigne?.let {
                    this.etat.value = this.etat.value.copy(idsEnLigne = it)
                }
            }

            "delete" -> {
                value.message?.let {
                    val supprime = it
                    messages.value = messages.value.map { if (it.id == supprime.id) supprime else it }
                    // The preview key is "g:<groupId>" for a group message; otherwise it is "p:"
                    // plus the other participant, which is the recipient when the current user is
                    // the sender.
                    val cle = (supprime.groupeId)?.let { "g:$it" } ?: (if (supprime.expediteurId == etat.value.user.id) supprime.destinataireId else supprime.expediteurId)?.let { "p:$it" }
                    if (cle != null) {
                        cle?.let {
                            etat.value.apercus[it]?.let {
                                val a = it
                                // The preview text changes only when the deleted message is the
                                // last one that preview shows.
                                if (a.dernierId == supprime.id) etat.value = etat.value.copy(apercus = etat.value.apercus + (cle to a.copy(apercu = "Message supprimé")))
                            }
                        }
                    }
                }
            }

            "message" -> {
                value.message?.let { message ->
                    val correspond = when (val conv = ouverte.value) {
                        null -> false
                        is Conversation.Groupe -> message.groupeId == conv.groupe.id
                        is Conversation.Notes -> message.groupeId == null && message.expediteurId == conv.compte.id && message.destinataireId == conv.compte.id
                        is Conversation.Personne -> message.groupeId == null && (message.expediteurId == conv.compte.id || message.destinataireId == conv.compte.id)
                    }
                    if (correspond) {
                        // Duplicate ids are skipped, so a repeated frame neither appends the
                        // message twice nor marks it read again.
                        if (messages.value.all { it.id != message.id }) {
                            messages.value = messages.value + message
                            ouverte.value?.let { api.marquerLu(it, message.id) }
                        }
                    }
                    val jeMaisEn = message.expediteurId == etat.value.user.id
                    (message.groupeId ?: if (jeMaisEn) message.destinataireId else message.expediteurId)?.let { cible ->
                        val k = (if (message.groupeId != null) "g:" else "p:") + cible
                        // The preview is rewritten only for a new key or a strictly higher message
                        // id. With dernierId 42, a message with id 41 or 42 leaves the preview
                        // unchanged.
                        if (etat.value.apercus[k].let { if (it == null) true else message.id > it.dernierId }) {
                            val apercus = etat.value.apercus
                            val apercuDe = apercuDe(message)
                            val nomAffiche = message.expediteur
                            val creeLe = message.creeLe
                            // The unread count is 0 for the user's own messages, for messages in
                            // the matching open conversation and for private notes to oneself.
                            // Otherwise it is the previous nonLus plus one, so a first unread
                            // message gives 1.
                            val unread = if (!jeMaisEn) {
                                if (!correspond) {
                                    val isNotesPerso = message.groupeId == null && cible == etat.value.user.id
                                    if (!isNotesPerso) etat.value.apercus[k].let { (if (it == null) 0 else it.nonLus) + 1 } else 0
                                } else 0
                            } else 0
                            etat.value = etat.value.copy(apercus = apercus + (k to Apercu(message.id, apercuDe, nomAffiche, jeMaisEn, creeLe, unread)))
                        }
                    }
                    // A private message from an unknown user: reload the initial state
                    if (message.groupeId != null || jeMaisEn || etat.value.users.any { it.id == message.expediteurId }) return
                    (api.etatInitial() as? Resultat.Ok<EtatInitial>)?.let { etat.value = it.valeur }
                }
            }
        }
    }
}
