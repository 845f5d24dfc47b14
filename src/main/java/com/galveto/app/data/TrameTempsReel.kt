/*
 * Models every real-time frame as one serializable class; every field except type has a default,
 * so decoding accepts frames that omit those keys.
 */
package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the JSON keys online_user_ids and partie_id onto idsEnLigne and partieId.
 */
@Serializable
data class TrameTempsReel(
    val type: String,
    val message: Message? = null,
    @SerialName("online_user_ids") val idsEnLigne: List<Int>? = null,
    val partie: Partie? = null,
    @SerialName("partie_id") val partieId: Int? = null,
    val trait: List<List<Int>>? = null,
    val auteur: String? = null,
    val texte: String? = null,
    val juste: Boolean = false
)
