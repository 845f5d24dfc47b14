package com.galveto.app.ui

/**
 * Opens the game named by an invitation and switches to the games view.
 */
class RejoindrePartieAction(private var api: com.galveto.app.data.Api, private var invitation: com.galveto.app.ui.Invitation, private var parties: androidx.compose.runtime.MutableState<List<com.galveto.app.data.Partie>>, private var etat: androidx.compose.runtime.MutableState<com.galveto.app.data.EtatInitial>, private var partieOuverte: androidx.compose.runtime.MutableState<com.galveto.app.data.Partie?>, private var jeux: androidx.compose.runtime.MutableState<Boolean>) {
	suspend fun executer() {
        val partie = parties.value.find { it.id == invitation.partieId }
        // When the user is already a player in a known game, that game is reused and no join
        // request is sent.
        val res = if (partie != null && partie.joueurs.any { it.id == etat.value.user.id }) {
            com.galveto.app.data.Resultat.Ok(partie)
        } else {
            api.rejoindrePartie(invitation.partieId)
        }
        (res as? com.galveto.app.data.Resultat.Ok<com.galveto.app.data.Partie>)?.let {
            partieOuverte.value = it.valeur
            jeux.value = true
        }
    }
}
