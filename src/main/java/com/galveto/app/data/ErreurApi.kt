package com.galveto.app.data

import kotlinx.serialization.Serializable

/** Corps d'une réponse d'erreur du serveur : { "detail": "…" }. */
@Serializable
data class ErreurApi(val detail: String? = null)
