package com.galveto.app.ui

import androidx.compose.runtime.MutableState
import com.galveto.app.data.Api
import com.galveto.app.data.Resultat

/** Envoie l'ancien et le nouveau mot de passe et signale le résultat. */
suspend fun changerMotDePasseAction(
    api: Api,
    surSucces: () -> Unit,
    ancien: MutableState<String>,
    nouveau: MutableState<String>,
    erreur: MutableState<String?>
) {
    // On failure, only the error message is set. Both password fields keep their values.
    when (val r = api.changerMotDePasse(ancien.value, nouveau.value)) {
        is Resultat.Ok -> surSucces()
        is Resultat.Echec -> erreur.value = r.message
    }
}

/**
 * Oubli du mot de passe : récupère d'abord la question secrète du compte via son nom,
 * puis réinitialise le mot de passe avec la réponse donnée.
 */
suspend fun oubliAction(
    api: Api,
    surConnexion: () -> Unit,
    question: MutableState<String?>,
    identifiant: MutableState<String>,
    erreur: MutableState<String?>,
    reponse: MutableState<String>,
    nouveau: MutableState<String>,
    enCours: MutableState<Boolean>
) {
    // A null question means step 1 has not succeeded yet. Once it is set, the next call sends the
    // answer instead. The identifier is trimmed the same way in both steps.
    if (question.value == null) {
        // Étape 1 : on interroge le serveur pour la question associée à ce compte.
        when (val r = api.questionDuCompte(identifiant.value.trim())) {
            is Resultat.Ok -> question.value = r.valeur.question
            is Resultat.Echec -> erreur.value = r.message
        }
        // The busy flag is reset whether the lookup succeeded or failed, so the user can submit
        // again.
        enCours.value = false
    } else {
        // Étape 2 : on envoie la réponse + le nouveau mot de passe.
        when (val r = api.reinitialiser(
            identifiant.value.trim(), reponse.value, nouveau.value
        )) {
            is Resultat.Ok -> surConnexion()
            is Resultat.Echec -> erreur.value = r.message
        }
        // The busy flag is reset after both outcomes, including a rejected answer.
        enCours.value = false
    }
}

/** Enregistre la question secrète choisie et sa réponse. */
suspend fun questionAction(
    api: Api,
    surSucces: () -> Unit,
    choisie: MutableState<String>,
    reponse: MutableState<String>,
    erreur: MutableState<String?>
) {
    // The chosen question is passed as is.
    when (val r = api.definirQuestion(choisie.value, reponse.value)) {
        is Resultat.Ok -> surSucces()
        is Resultat.Echec -> erreur.value = r.message
    }
}
