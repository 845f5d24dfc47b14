/*
 * Holds one chat message decoded with kotlinx.serialization; SerialName maps snake_case JSON keys
 * onto the properties.
 */
package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the JSON, but id and expediteurId have no default, so
 * decoding fails without them.
 */
@Serializable
data class Message(
    val id: Int,
    @SerialName("sender_id") val expediteurId: Int,
    @SerialName("sender_username") val expediteur: String = "",
    @SerialName("recipient_id") val destinataireId: Int? = null,
    @SerialName("group_id") val groupeId: Int? = null,
    @SerialName("group_name") val groupeNom: String? = null,
    val body: String? = null,
    @SerialName("file_url") val fichierUrl: String? = null,
    @SerialName("file_name") val fichierNom: String? = null,
    @SerialName("file_mime") val fichierMime: String? = null,
    @SerialName("created_at") val creeLe: String = "",
    val deleted: Boolean = false
)
