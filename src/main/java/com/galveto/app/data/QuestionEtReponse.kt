package com.galveto.app.data

import kotlinx.serialization.Serializable

/**
 * Private to this file, so it can only be serialized or built here.
 */
@Serializable
private data class QuestionEtReponse(val question: String, val reponse: String)
