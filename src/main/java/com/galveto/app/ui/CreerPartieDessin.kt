/*
 * Creates a "dessin" game through the API and reports the outcome by callback.
 */
package com.galveto.app.ui

import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat

// Création d'une nouvelle table Dessin
suspend fun creerPartieDessin(
    api: Api,
    surOuverture: (Partie) -> Unit,
    surErreur: (String) -> Unit,
) {
    // Ok hands the new Partie to surOuverture, and Echec hands only its message to surErreur.
    when (val r = api.creerPartie("dessin")) {
        is Resultat.Ok -> surOuverture(r.valeur)
        is Resultat.Echec -> surErreur(r.message)
    }
}
