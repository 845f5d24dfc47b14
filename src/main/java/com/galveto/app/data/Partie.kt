/*
 * Holds one game decoded from JSON, with its status, creator, optional winner, state and players.
 */
package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and jeu must be present; any other missing key takes its default below.
 */
@Serializable
data class Partie(
    val id: Int,
    val jeu: String,
    val statut: String = "attente",
    @SerialName("createur_id") val createurId: Int = 0,
    @SerialName("gagnant_id") val gagnantId: Int? = null,
    val etat: EtatPartie = EtatPartie(),
    val joueurs: List<JoueurPartie> = emptyList(),
    @SerialName("cree_le") val creeLe: String = "",
)
