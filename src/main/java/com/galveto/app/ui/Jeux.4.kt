package com.galveto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.ui.theme.texte3
import com.galveto.app.ui.theme.vert

// ------------------------------------------------------------------
//  La table : les joueurs, l'annonce, le plateau et le bouton
@Composable
private fun Table(
    api: Api, monId: Int, partie: Partie,
    surErreur: (String) -> Unit, surOuverture: (Partie) -> Unit,
    portee: (suspend () -> Unit) -> Unit,
) {
    val moi = partie.joueurs.firstOrNull { it.id == monId }
    // Takes the first other player; stays null while the game waits for an opponent, so labels
    // fall back to "l'autre".
    val adversaire = partie.joueurs.firstOrNull { it.id != monId }
    // Only the seated player whose place equals etat.tour may act, and only while the game is
    // "en_cours"; in "attente" or "finie" nobody plays.
    val monTour = moi != null && partie.etat.tour == moi.place && partie.statut == "en_cours"

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // les deux joueurs, celui qui a la main marqué comme actif
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Place 0 always gets JetonUn, any other place JetonDeux.
            if (moi != null) Joueur(moi.username, if (moi.place == 0) JetonUn else JetonDeux, monTour)
            Spacer(Modifier.weight(1f))
            // The opponent is shown active whenever it is not my turn during play, which also
            // holds if monId matches no player.
            if (adversaire != null) Joueur(adversaire.username, if (adversaire.place == 0) JetonUn else JetonDeux,
                !monTour && partie.statut == "en_cours")
        }

        // le sujet du moment
        val annonce = when {
            partie.statut == "attente" -> "On attend un adversaire…"
            // A finished game with no gagnantId reads as a draw, so this check must come before
            // the winner checks.
            partie.statut == "finie" && partie.gagnantId == null -> "Match nul !"
            partie.statut == "finie" && partie.gagnantId == monId -> "Tu as gagné !"
            partie.statut == "finie" -> "${adversaire?.username ?: "L'autre"} a gagné"
            monTour -> "À toi de jouer"
            else -> "Au tour de ${adversaire?.username ?: "l'autre"}"
        }
        Text(
            annonce, modifier = Modifier.fillMaxWidth(),
            style = Gras.copy(color = if (monTour || partie.statut == "finie") vert else texte3),
            textAlign = TextAlign.Center,
        )

        // le plateau
        Plateau(
            grille = partie.etat.grille ?: ".".repeat(42),
            alignement = partie.etat.alignement,
            jouable = monTour,
            surColonne = { c -> colonneJouee(surErreur, portee, api, partie, c) },
        )

        // la suite
        if (partie.statut == "finie") {
            // Once finished, the quit button gives way to a replay button.
            BoutonJeu("Rejouer", "Une nouvelle partie, tout de suite") {
                boutonRejouer(portee, api, surOuverture, surErreur)
            }
        } else {
            BoutonJeu("Quitter la partie", "Tu laisses la place") {
                boutonQuitter(portee, api, partie, surOuverture)
            }
        }
    }
}
