/*
 * Serializable snake state for one player; absent fields decode to empty lists, alive and zero
 * points.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SerpentJoueur(
    val corps: List<List<Int>> = emptyList(),
    val direction: List<Int> = emptyList(),
    val vivant: Boolean = true,
    val points: Int = 0
)
