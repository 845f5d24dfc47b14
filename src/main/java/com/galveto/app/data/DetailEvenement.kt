/*
 * Serializable record of optional event details: every field defaults to null, so any key may be
 * missing when decoding.
 */
package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the keys recipient_id and group_id to destinataireId and groupeId.
 */
@Serializable
data class DetailEvenement(
    val ip: String? = null,
    val appareil: String? = null,
    val par: String? = null,
    val parent: String? = null,
    @SerialName("recipient_id") val destinataireId: Int? = null,
    @SerialName("group_id") val groupeId: Int? = null,
)
