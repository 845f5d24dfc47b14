/*
 * Holds an app release description decoded from JSON, and maps snake_case keys such as
 * version_code onto Kotlin property names.
 */
package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON with missing keys; if no keys are
 * present, disponible stays false.
 */
@Serializable
data class VersionAppli(
    val disponible: Boolean = false,
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionNom: String = "",
    val notes: String = "",
    val taille: Long = 0,
    @SerialName("publie_le") val publieLe: String = "",
    val url: String = ""
)
