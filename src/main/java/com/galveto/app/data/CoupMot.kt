/*
 * Serializable payload holding a single word string under the field mot.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoupMot(val mot: String)
