/*
 * Serializable record of two strings; both keys are required when decoding.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Changement(
    val ancien: String,
    val nouveau: String,
)
