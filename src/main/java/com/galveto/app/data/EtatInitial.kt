package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// État initial : utilisateur courant, utilisateurs, groupes, présence et aperçus.
@Serializable
data class EtatInitial(
    val user: Utilisateur,
    @SerialName("is_admin") val estAdmin: Boolean = false,
    val users: List<Utilisateur> = emptyList(),
    val groups: List<Groupe> = emptyList(),
    @SerialName("online_user_ids") val idsEnLigne: List<Int> = emptyList(),
    @SerialName("question_posee") val questionPosee: Boolean = true,
    // Aperçus indexés par clé.
    val apercus: Map<String, Apercu> = emptyMap(),
)
