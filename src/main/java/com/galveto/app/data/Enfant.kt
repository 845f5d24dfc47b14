package com.galveto.app.data

import kotlinx.serialization.Serializable

/** Un compte enfant et les identifiants de ses parents. */
@Serializable
data class Enfant(
    val id: Int,
    val username: String,
    val parents: List<String> = emptyList(),
)
