/*
 * Describes one message record that kotlinx.serialization decodes from JSON with snake_case keys.
 */
package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; any other absent key takes its default, so the sender and creation time
 * become empty strings and the rest become null.
 */
@Serializable
data class MessageJournal(
    val id: Int,
    @SerialName("sender_username") val expediteur: String = "",
    @SerialName("recipient_username") val destinataire: String? = null,
    @SerialName("group_name") val groupe: String? = null,
    val body: String? = null,
    @SerialName("file_name") val fichierNom: String? = null,
    @SerialName("file_mime") val fichierMime: String? = null,
    @SerialName("file_url") val fichierUrl: String? = null,
    @SerialName("created_at") val creeLe: String = "",
    @SerialName("deleted_at") val supprimeLe: String? = null
)
