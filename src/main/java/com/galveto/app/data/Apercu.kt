/*
 * Models a serializable preview; three properties map to snake_case JSON keys.
 */
package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as zero, empty or false.
 */
@Serializable
data class Apercu(
    @SerialName("dernier_id") val dernierId: Int = 0,
    val apercu: String = "",
    val auteur: String = "",
    @SerialName("de_moi") val deMoi: Boolean = false,
    val quand: String = "",
    @SerialName("non_lus") val nonLus: Int = 0,
)
