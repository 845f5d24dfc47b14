package com.galveto.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** État de partie : union des champs des différents jeux ; chaque jeu lit ceux qui le concernent. */
@Serializable
data class EtatPartie(
    val grille: String? = null,
    val tour: Int? = null,
    @SerialName("dernier_coup") val dernierCoup: List<Int>? = null,
    val alignement: List<List<Int>>? = null,
    @SerialName("dessinateur_id") val dessinateurId: Int? = null,
    val mots: List<String> = emptyList(),
    val mot: String? = null,
    val traits: List<List<List<Int>>> = emptyList(),
    @SerialName("trouve_par") val trouvePar: List<Int> = emptyList(),
    val manche: Int = 0,
    @SerialName("commence_le") val commenceLe: String? = null,
    @SerialName("mot_revele") val motRevele: String? = null,
    val cote: Int? = null,
    val serpents: List<SerpentJoueur> = emptyList(),
    val pommes: List<List<Int>> = emptyList()
)
