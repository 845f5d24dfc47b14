/*
 * Serializable one-field object carrying a single username string.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NomParent(val username: String)
