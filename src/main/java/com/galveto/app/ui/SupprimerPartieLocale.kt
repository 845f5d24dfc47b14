package com.galveto.app.ui

// Réponse serveur appliquée à la liste locale
suspend fun supprimerPartieLocale(
    api: com.galveto.app.data.Api,
    partie: com.galveto.app.data.Partie,
    surErreur: (kotlin.String) -> kotlin.Unit,
    surParties: (List<com.galveto.app.data.Partie>) -> kotlin.Unit,
    parties: List<com.galveto.app.data.Partie>,
): kotlin.Unit {
    // The list is filtered only when the result is not Echec. Every entry with the same id is
    // removed, so duplicates go too, and the given list itself is left unchanged.
    when (val r = api.supprimerPartie(partie.id)) {
        is com.galveto.app.data.Resultat.Echec -> surErreur(r.message)
        else -> surParties(parties.filterNot { it.id == partie.id })
    }
}
