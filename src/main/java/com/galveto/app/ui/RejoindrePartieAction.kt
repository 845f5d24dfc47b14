/*
 * Opens the game named by an invitation. If the current user is already a player in that game in
 * the local list, no request is sent; otherwise the join is requested from the API. Only an Ok
 * result sets the open game and raises the games flag.
 */
package com.galveto.app.ui

import androidx.compose.runtime.MutableState
import com.galveto.app.data.Api
import com.galveto.app.data.EtatInitial
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat

class RejoindrePartieAction(private val api: Api, private val invitation: Invitation, private val parties: MutableState<List<Partie>>, private val etat: MutableState<EtatInitial>, private val partieOuverte: MutableState<Partie?>, private val jeux: MutableState<Boolean>) {
    suspend fun executer() {
        val partie = parties.value.find { it.id == invitation.partieId }
        val res = if (partie != null && partie.joueurs.any { it.id == etat.value.user.id }) {
            Resultat.Ok(partie)
        } else {
            api.rejoindrePartie(invitation.partieId)
        }
        (res as? Resultat.Ok<Partie>)?.let {
            partieOuverte.value = it.valeur
            jeux.value = true
        }
    }
}
