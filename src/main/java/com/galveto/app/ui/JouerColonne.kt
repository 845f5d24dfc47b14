package com.galveto.app.ui

import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat

// Joue un coup au Puissance 4. Si le serveur refuse, on relaie le
// message d'erreur à l'affichage.
suspend fun jouerColonne(
    api: Api,
    partie: Partie,
    colonne: Int,
    surErreur: (String) -> Unit,
) {
    // Success calls nothing here; the new board state must arrive by another path.
    val r = api.jouerColonne(partie.id, colonne)
    if (r is Resultat.Echec) surErreur(r.message)
}
