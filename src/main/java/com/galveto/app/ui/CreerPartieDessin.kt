package com.galveto.app.ui

// Création d'une nouvelle table Dessin
suspend fun creerPartieDessin(
    api: com.galveto.app.data.Api,
    surOuverture: (com.galveto.app.data.Partie) -> kotlin.Unit,
    surErreur: (kotlin.String) -> kotlin.Unit,
): kotlin.Unit {
    // Exactly one callback runs: surOuverture gets the created table, surErreur gets the failure
    // message.
    when (val r = api.creerPartie("dessin")) {
        is com.galveto.app.data.Resultat.Ok -> surOuverture(r.valeur)
        is com.galveto.app.data.Resultat.Echec -> surErreur(r.message)
    }
}
