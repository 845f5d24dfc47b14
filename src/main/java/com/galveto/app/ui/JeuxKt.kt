package com.galveto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.ui.theme.encre2
import com.galveto.app.ui.theme.laiton
import com.galveto.app.ui.theme.tertiaire
import com.galveto.app.ui.theme.vert

/**
 * Draws one snake game: a score per player, a status line, the grid, then an action that depends
 * on the game status. Network calls go through portee and report failures via surErreur instead of
 * throwing.
 */
@Composable
fun TableSerpent(
    api: Api,
    monId: Int,
    partie: Partie,
    surErreur: (String) -> Unit,
    surOuverture: (Partie) -> Unit,
    portee: (suspend () -> Unit) -> Unit,
) {
    val moi = partie.joueurs.find { it.id == monId }
    // Null when the current user is not among the players or has no snake at their place, which
    // leaves the controller disabled.
    val monSerpent = moi?.let { partie.etat.serpents.getOrNull(it.place) }
    val enCours = partie.statut == "en_cours"

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // les scores, un par joueur
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            partie.joueurs.forEach { joueur ->
                val s = partie.etat.serpents.getOrNull(joueur.place)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(14.dp).clip(CircleShape)
                            .background(COULEURS_SERPENTS[joueur.place % COULEURS_SERPENTS.size])
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "${joueur.username} ${s?.points ?: 0}",
                        style = Courant.copy(color = if (s != null && !s.vivant) tertiaire else encre2),
                    )
                }
            }
        }

        // Order matters: the "finie" cases must come before the dead-snake case so that the end
        // result wins over "you are dead".
        val annonce = when {
            partie.statut == "attente" -> "On attend les copains…"
            partie.statut == "finie" && partie.gagnantId == monId -> "Tu as gagné !"
            // A finished game with no gagnantId is read as nobody winning.
            partie.statut == "finie" && partie.gagnantId == null -> "Personne ne gagne !"
            partie.statut == "finie" ->
                "${partie.joueurs.find { it.id == partie.gagnantId }?.username ?: "L'autre"} a gagné"
            monSerpent != null && !monSerpent.vivant -> "Tu es mort… regarde la fin !"
            else -> "Attrape les pommes, évite tout le monde"
        }
        Text(annonce, style = Gras.copy(color = if (enCours) vert else laiton))

        Grille(partie)

        when (partie.statut) {
            "attente" -> BoutonJeu("Commencer", "Dès que vous êtes au moins deux") {
                portee {
                    runCatching { api.commencerPartie(partie.id) }
                        .onFailure { surErreur(it.message ?: "Pas lancée") }
                }
            }
            "finie" -> BoutonJeu("Rejouer", "Une nouvelle manche") {
                portee {
                    // Starts a fresh game instead of resetting this one; the new Partie is handed
                    // to surOuverture to be opened.
                    runCatching { api.nouvellePartie("serpent") }
                        .onSuccess(surOuverture).onFailure { surErreur(it.message ?: "Refusé") }
                }
            }
            else -> {
                // la manette ne répond que si on est encore en vie
                Manette(actif = monSerpent?.vivant == true) { dl, dc ->
                    portee {
                        // dl and dc are row and column steps from the controller; a failure only
                        // shows a fixed message and drops the move.
                        runCatching { api.deplacerSerpent(partie.id, dl, dc) }
                            .onFailure { surErreur("Le serpent se perd…") }
                    }
                }
            }
        }
    }
}
