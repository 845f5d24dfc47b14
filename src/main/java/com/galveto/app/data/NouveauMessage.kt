/*
 * Serializable message body with optional recipient or group ids, both defaulting to null.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NouveauMessage(
    val body: String,
    val recipient_id: Int? = null,
    val group_id: Int? = null
)
