package com.galveto.app.ui

import com.galveto.app.data.Api
import com.galveto.app.data.Partie

// Quitte la table ouverte puis referme son affichage.
suspend fun quitterTable(api: Api, partie: Partie, surOuverture: (Partie?) -> Unit) {
    // The result of leaving is not checked, so the display closes even if the server refused.
    api.quitterPartie(partie.id)
    surOuverture(null)
}
