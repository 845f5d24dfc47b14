/*
 * Serializable username and password pair; neither has a default, so decoding needs both.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Identifiants(
    val username: String,
    val password: String
)
