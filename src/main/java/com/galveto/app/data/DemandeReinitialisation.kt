/*
 * Serializable record of three required strings, username, reponse and nouveau_mot_de_passe,
 * encoded under those names.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DemandeReinitialisation(
    val username: String,
    val reponse: String,
    val nouveau_mot_de_passe: String,
)
