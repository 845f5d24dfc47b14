package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un utilisateur (sans le mot de passe).
 */
@Serializable
data class Utilisateur(
    val id: Int,                       // identifiant interne
    val username: String,              // pseudo
    @SerialName("is_child") val estEnfant: Boolean = false,
    @SerialName("en_attente") val enAttente: Boolean = false,
    val message: String? = null
)
