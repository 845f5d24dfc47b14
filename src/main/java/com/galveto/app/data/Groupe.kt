/*
 * Serializable group record; absent created_by, member_count or kind fields take their defaults.
 */
package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Groupe(
    val id: Int,
    val name: String,
    @SerialName("created_by") val creePar: Int = 0,
    @SerialName("member_count") val nbMembres: Int = 0,
    /** "normal" ou "kids". */
    val kind: String = "normal"
) {
    /**
     * Exact, case-sensitive match: only "kids" counts.
     */
    val estSalonEnfants: Boolean get() = kind == "kids"
}
