package com.galveto.app

import com.galveto.app.data.EtatInitial

/** État global de la session. */
sealed interface Etat {
    data object Verification : Etat
    data object Deconnecte : Etat
    /**
     * Only the connected state carries data: the initial state loaded for the session.
     */
    data class Connecte(val etat: EtatInitial) : Etat
}
