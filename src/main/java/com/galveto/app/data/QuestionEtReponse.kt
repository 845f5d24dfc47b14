package com.galveto.app.data

import kotlinx.serialization.Serializable

/**
 * Body of the secret-question request that Api builds.
 */
@Serializable
data class QuestionEtReponse(val question: String, val reponse: String)
