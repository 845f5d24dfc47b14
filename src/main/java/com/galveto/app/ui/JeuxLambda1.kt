package com.galveto.app.ui

// Lambda de recomposition : rappelle jeuxContent1 avec les valeurs capturées
class JeuxLambda1(
    private val api: com.galveto.app.data.Api,
    private val mode: Int,
    private val partie: com.galveto.app.data.Partie?,
    private val parties: MutableList<com.galveto.app.data.Partie>,
    private val joueurs: MutableList<Pair<Long, String>>,
    private val enCours: Boolean,
    private val onJouer: (Long?) -> Unit,
    private val onQuitter: (Long?) -> Unit,
    private val onRejoindre: (com.galveto.app.data.Partie) -> Unit,
    private val onSupprimer: (com.galveto.app.data.Partie) -> Unit,
    private val onRetour: () -> Unit,
    private val largeur: Int,
    private val hauteur: Int,
) : (androidx.compose.runtime.Composer, Int) -> Any? {
    /**
     * Each call passes the values captured at construction, so a later recomposition sees the same
     * arguments. The argument order must match jeuxContent1 exactly, with the composer and the int
     * p2 last.
     */
    override fun invoke(
        p1: androidx.compose.runtime.Composer,
        p2: Int,
    ): Any? =
        jeuxContent1(
            api, mode, partie, parties, joueurs, enCours, onJouer, onQuitter, onRejoindre, onSupprimer,
            onRetour, largeur, hauteur, p1, p2,
        )
}
