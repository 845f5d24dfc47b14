package com.galveto.app.data

import kotlinx.serialization.Serializable

/**
 * Structure JSON des questions.
 * Format : { "questions": ["...", "...", "..."] }
 */
@Serializable
data class Questions(
    val questions: List<String> = emptyList()
)
