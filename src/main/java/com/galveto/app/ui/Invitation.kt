package com.galveto.app.ui

/** Invitation à une partie de jeu. */
data class Invitation(val partieId: Int, val jeu: String, val texte: String)
