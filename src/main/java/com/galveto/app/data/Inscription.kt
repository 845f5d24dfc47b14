/*
 * Serializable record whose age_ok property is also its JSON key, unrenamed.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Inscription(
    val username: String,
    val password: String,
    val age_ok: Boolean
)
