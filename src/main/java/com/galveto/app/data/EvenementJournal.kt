package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un évènement du journal d'un enfant (connexion, mot de passe changé…) et ses détails. */
@Serializable
data class EvenementJournal(
    val id: Int,
    val type: String = "",
    @SerialName("created_at") val creeLe: String = "",
    val details: DetailEvenement = DetailEvenement(),
)
