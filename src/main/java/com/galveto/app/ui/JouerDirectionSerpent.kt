package com.galveto.app.ui

import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat

// Joue une direction au Serpent. Si le serveur refuse, on relaie le
// message d'erreur à l'affichage.
suspend fun jouerDirectionSerpent(
    api: Api,
    partie: Partie,
    dl: Int,
    dc: Int,
    surErreur: (String) -> Unit,
) {
    // dl and dc are sent unchecked to the server, which decides whether the move is allowed.
    val r = api.jouerDirection(partie.id, dl, dc)
    if (r is Resultat.Echec) surErreur(r.message)
}
