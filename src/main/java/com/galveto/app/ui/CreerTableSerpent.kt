package com.galveto.app.ui

import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat

// Ouvre une table de Serpent puis y entre. Un refus du serveur est
// relayé à l'affichage.
suspend fun creerTableSerpent(
    api: Api,
    surOuverture: (Partie) -> Unit,
    surErreur: (String) -> Unit,
) {
    // The kind string "serpent" selects the game; only Ok leads into the new table.
    when (val r = api.creerPartie("serpent")) {
        is Resultat.Ok -> surOuverture(r.valeur)
        is Resultat.Echec -> surErreur(r.message)
    }
}
