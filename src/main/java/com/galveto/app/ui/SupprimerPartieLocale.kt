/*
 * Deletes a game on the server, then reports either the shortened local list or the error.
 */
package com.galveto.app.ui

import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat

// Réponse serveur appliquée à la liste locale
suspend fun supprimerPartieLocale(
    api: Api,
    partie: Partie,
    surErreur: (String) -> Unit,
    surParties: (List<Partie>) -> Unit,
    parties: List<Partie>,
) {
    // Anything but Echec counts as success, and filterNot builds a new list without every entry of
    // that id, so ids [1,2,1] minus 1 give [2].
    when (val r = api.supprimerPartie(partie.id)) {
        is Resultat.Echec -> surErreur(r.message)
        else -> surParties(parties.filterNot { it.id == partie.id })
    }
}
