/*
 * Serializable one-field object carrying a single password string.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MotDePasse(val password: String)
