/*
 * Serializable single-flag reply; ok defaults to true when the field is absent.
 */
package com.galveto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SimpleOk(val ok: Boolean = true)
