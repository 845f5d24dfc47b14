/*
 * Serializable list of Partie values plus an optional salon id read from key salon_id.
 */
package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListeParties(
    val parties: List<Partie> = emptyList(),
    @SerialName("salon_id") val salonId: Int? = null
)
