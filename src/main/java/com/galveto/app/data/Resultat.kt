package com.galveto.app.data

/**
 * Résultat typé d'une opération.
 */
sealed interface Resultat<out T> {
    data class Ok<T>(val valeur: T) : Resultat<T>
    /**
     * Resultat<Nothing> fits any Resultat<T> because T is declared out.
     */
    data class Echec(val message: String) : Resultat<Nothing>
}
