package com.galveto.app.ui

import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat

// Ouvre directement la table si on y est déjà, sinon la rejoint
// d'abord. Un refus du serveur est relayé à l'affichage.
suspend fun rejoindreOuOuvrir(
    jySuis: Boolean,
    surOuverture: (Partie) -> Unit,
    partie: Partie,
    api: Api,
    surErreur: (String) -> Unit,
) {
    // Already seated, so the server is skipped and the caller's own Partie is opened as is,
    // unrefreshed.
    if (jySuis) {
        surOuverture(partie)
        return
    }
    // On success the Partie returned by the server is opened, not the one passed in.
    when (val r = api.rejoindrePartie(partie.id)) {
        is Resultat.Ok -> surOuverture(r.valeur)
        is Resultat.Echec -> surErreur(r.message)
    }
}
