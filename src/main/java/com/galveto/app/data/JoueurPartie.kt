/*
 * Serializable player record; only id must appear when decoding, others default.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JoueurPartie(
    val id: Int,
    val username: String = "",
    val place: Int = 0,
    val points: Int = 0
)
