/*
 * Creates a "p4" game through the API, suspending until the call returns, then reports the outcome
 * by callback.
 */
package com.galveto.app.ui

// Création d'une nouvelle partie de type "p4"
suspend fun creerPartieP4(
    api: com.galveto.app.data.Api,
    surOuverture: (com.galveto.app.data.Partie) -> kotlin.Unit,
    surErreur: (kotlin.String) -> kotlin.Unit,
): kotlin.Unit {
    // Ok opens the returned Partie through surOuverture, and Echec forwards its message to
    // surErreur.
    when (val r = api.creerPartie("p4")) {
        is com.galveto.app.data.Resultat.Ok -> surOuverture(r.valeur)
        is com.galveto.app.data.Resultat.Echec -> surErreur(r.message)
    }
}
