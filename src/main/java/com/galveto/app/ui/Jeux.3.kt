package com.galveto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import org.json.JSONObject

/**
 * Lists the game launch buttons and the unfinished games; all network work runs through portee,
 * and results come back only via the callbacks.
 */
@Composable
private fun Salle(
    api: Api,
    monId: Int,
    parties: List<Partie>,
    surParties: (List<Partie>) -> Unit,
    surSnake: (Boolean) -> Unit,
    surErreur: (String?) -> Unit,
    surOuverture: (Partie) -> Unit,
    portee: (suspend () -> Unit) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {

        BoutonJeu("Nouvelle partie de Puissance 4", "À deux, chacun son tour") {
            // The previous error is cleared before the request starts, so a stale message never
            // sits beside a new attempt.
            surErreur(null)
            portee {
                // The request body is JSON with only the "jeu" field; a 200 reply must carry a
                // "partie" object, otherwise getJSONObject throws inside the launched block.
                val (code, corps) = api.creerPartie(JSONObject().apply {
                    put("jeu", "puissance4")
                }.toString())
                // Any status other than 200 is treated as a failure and the body is handed to
                // erreurDe for the message.
                if (code == 200) {
                    surOuverture(Partie.depuis(JSONObject(corps).getJSONObject("partie")))
                } else {
                    surErreur(erreurDe(corps))
                }
            }
        }

        BoutonJeu("Snake", "Tout seul, au doigt · vitesses et niveaux") {
            surErreur(null)
            // Solo Snake opens locally without calling the server.
            surSnake(true)
        }

        BoutonJeu("Serpent — avec les copains", "Ils reçoivent l'invitation") {
            surErreur(null)
            portee {
                val (code, corps) = api.creerPartie(JSONObject().apply {
                    put("jeu", "serpent")
                }.toString())
                if (code == 200) {
                    surOuverture(Partie.depuis(JSONObject(corps).getJSONObject("partie")))
                } else {
                    surErreur(erreurDe(corps))
                }
            }
        }

        BoutonJeu("Le jeu du dessin", "Un dessine, les autres devinent") {
            surErreur(null)
            portee {
                val (code, corps) = api.creerPartie(JSONObject().apply {
                    put("jeu", "dessin")
                }.toString())
                if (code == 200) {
                    surOuverture(Partie.depuis(JSONObject(corps).getJSONObject("partie")))
                } else {
                    surErreur(erreurDe(corps))
                }
            }
        }

        // Finished games are dropped, so the empty-state text appears whenever every listed game
        // has status "finie", even if the list itself is not empty.
        val enCours = parties.filter { it.statut != "finie" }
        if (enCours.isEmpty()) {
            Text(
                "Personne ne joue pour l'instant. Ouvre une partie, et attends qu'un copain s'assoie en face.",
                modifier = Modifier.padding(top = 6.dp),
                style = Discret,
            )
        } else {
            Text("Les parties", modifier = Modifier.padding(top = 10.dp), style = Gras)
        }

        for (partie in enCours) {
            val jySuis = partie.joueurs.any { it.id == monId }
            val noms = partie.joueurs.joinToString(" contre ") { it.username }
            // Any unlisted game value falls through to "Puissance 4", including "puissance4"
            // itself.
            val nomDuJeu = when (partie.jeu) {
                "serpent" -> "Serpent"
                "dessin" -> "Le dessin"
                else -> "Puissance 4"
            }
            // With no players the joined names are empty, so "Table vide" stands in; one player
            // gives just that name with no " contre ".
            CarteJeu(
                titre = (if (noms.isBlank()) "Table vide" else noms) + " · " + nomDuJeu,
                detail = when {
                    // Order matters: the two "attente" checks come before the plain jySuis check,
                    // so a player waiting alone sees the waiting text rather than the turn text.
                    partie.statut == "attente" && jySuis -> "en attente d'un adversaire"
                    partie.statut == "attente" -> "il reste une place"
                    jySuis -> "à toi de jouer, ou presque"
                    else -> "partie en cours"
                },
                action = when {
                    // Being seated wins over status, so a player in a waiting game gets
                    // "Reprendre", never "Rejoindre".
                    jySuis -> "Reprendre"
                    partie.statut == "attente" -> "Rejoindre"
                    else -> "Regarder"
                },
                // Seul l'hôte ferme la partie
                surFermeture = if (partie.createurId == monId) {
                    { fermerPartie(portee, api, partie, surErreur, surParties, parties) }
                } else null,
            ) {
                jouerPartie(surErreur, portee, jySuis, surOuverture, partie, api)
            }
        }
    }
}

@Composable
private fun BoutonJeu(titre: String, detail: String, surClic: () -> Unit) {
    Card(
        onClick = surClic,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(titre, style = Gras)
            Spacer(Modifier.height(2.dp))
            Text(detail, style = Discret)
        }
    }
}

@Composable
private fun CarteJeu(
    titre: String,
    detail: String,
    action: String,
    surFermeture: (() -> Unit)? = null,
    surClic: () -> Unit,
) {
    OutlinedCard(onClick = surClic, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(titre, style = Gras)
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The detail takes the remaining width so the action label stays at the right
                // edge.
                Text(detail, style = Discret, modifier = Modifier.weight(1f))
                Text(
                    action,
                    style = Gras.copy(color = MaterialTheme.colorScheme.primary),
                )
            }
            // The close button is shown only when a closing action is supplied, which Salle does
            // just for the game's creator.
            if (surFermeture != null) {
                TextButton(
                    onClick = surFermeture,
                    contentPadding = PaddingValues(0.dp),
                    modifier = Modifier.padding(top = 4.dp),
                ) {
                    Text("Fermer la partie", style = Discret)
                }
            }
        }
    }
}
