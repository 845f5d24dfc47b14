package com.galveto.app.ui

import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat

// Ouvre une table de Puissance 4 puis y entre. Un refus du serveur
// est relayé à l'affichage.
suspend fun creerTablePuissance4(
    api: Api,
    surOuverture: (Partie) -> Unit,
    surErreur: (String) -> Unit,
) {
    // The kind string "p4" selects the game; only Ok leads into the new table.
    when (val r = api.creerPartie("p4")) {
        is Resultat.Ok -> surOuverture(r.valeur)
        is Resultat.Echec -> surErreur(r.message)
    }
}
