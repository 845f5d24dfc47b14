/*
 * Serializable record of a required message_id with recipient_id and group_id defaulting to null.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Lue(val recipient_id: Int? = null, val group_id: Int? = null, val message_id: Int)
