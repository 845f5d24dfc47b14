/*
 * Serializable payload holding a single proposition string under the field proposition.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoupProposition(val proposition: String)
