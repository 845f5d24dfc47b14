/*
 * Serializable payload holding trait, a list of integer lists, with both levels kept in order.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoupTrait(val trait: List<List<Int>>)
