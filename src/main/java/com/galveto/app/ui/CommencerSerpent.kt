package com.galveto.app.ui

import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat

// Lance la partie. Si le serveur refuse, on relaie le message
// d'erreur à l'affichage.
suspend fun commencerSerpent(api: Api, partie: Partie, surErreur: (String) -> Unit) {
    // Success is silent; the caller learns of the start by another path.
    val r = api.commencerPartie(partie.id)
    if (r is Resultat.Echec) surErreur(r.message)
}
