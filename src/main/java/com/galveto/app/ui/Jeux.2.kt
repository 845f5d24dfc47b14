package com.galveto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat
import com.galveto.app.ui.theme.alerteAction
import com.galveto.app.ui.theme.champ
import com.galveto.app.ui.theme.page

import kotlinx.coroutines.launch

// Game screen: the header with the back button and title, the error line, and
// the game view chosen by the open game, or the room list when no game is open.
@Composable
fun EcranJeux(api: Api, monId: Int, partieOuverte: Partie?, parties: List<Partie>, essais: List<String>, snake: Boolean, surSnake: (Boolean) -> Unit, surParties: (List<Partie>) -> Unit, surOuverture: (Partie?) -> Unit, surTraitLocal: (List<List<Int?>>) -> Unit, surRetour: () -> Unit) {
    val portee = rememberCoroutineScope()
    var erreur by remember { mutableStateOf<String?>(null) }

    // Runs once per entry into this composable, keyed on Unit, so the room list is fetched once
    // and not again when other parameters change; a failed call is ignored and leaves the current
    // list in place.
    LaunchedEffect(Unit) {
        (api.parties() as? Resultat.Ok)?.let { surParties(it.valeur.parties) }
    }

    // The snake screen replaces everything, header included, and the early return skips the rest
    // of the layout; its close callback only clears the flag.
    if (snake) { EcranSnake { surSnake(false) }; return }
    Box(Modifier.fillMaxSize().background(page)) {
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 18.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // Back first closes an open game and returns to the room list; only from the room
                // list does it leave the screen.
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(champ).clickable { if (partieOuverte != null) surOuverture(null) else surRetour() },
                    contentAlignment = Alignment.Center,
                ) { Text("←", style = Gras) }
                Spacer(Modifier.width(14.dp))
                // Any game kind other than "dessin" or "serpent" is titled as Puissance 4,
                // matching the fallback branch that shows Table below.
                Text(if (partieOuverte == null) "Jeux" else when (partieOuverte.jeu) {
                    "dessin" -> "Le dessin"
                    "serpent" -> "Serpent"
                    else -> "Puissance 4"
                }, style = TitreJeu)
            }
            erreur?.let { message -> Text(message, Modifier.padding(bottom = 10.dp), style = Courant.copy(color = alerteAction)) }

            // Each child gets a setter for the shared error line and a launcher that runs its
            // suspend blocks in this screen's scope, so they are cancelled when the screen leaves
            // composition.
            if (partieOuverte == null)
                Salle(api, monId, parties, surParties, surSnake, {
                    erreur = it
                }, surOuverture) { bloc -> portee.launch { bloc() } }
            else if (partieOuverte.jeu == "dessin")
                TableDessin(api, monId, partieOuverte, essais, {
                    erreur = it
                }, surTraitLocal) { bloc -> portee.launch { bloc() } }
            else if (partieOuverte.jeu == "serpent")
                TableSerpent(api, monId, partieOuverte, {
                    erreur = it
                }, surOuverture) { bloc -> portee.launch { bloc() } }
            else
                Table(api, monId, partieOuverte, {
                    erreur = it
                }, surOuverture) { bloc -> portee.launch { bloc() } }
        }
    }
}
