package com.galveto.app.data

import kotlinx.serialization.Serializable

/** Export minimal (juste une question). */
@Serializable
data class QuestionSeule(
    val question: String = ""
)
