package com.galveto.app.ui

/** État immuable d'une partie de snake : corps, direction courante, pomme, murs, score. */
internal data class EtatSnake(
    val corps: List<Pair<Int, Int>>,
    val direction: Pair<Int, Int>,
    val pomme: Pair<Int, Int>,
    val murs: Set<Pair<Int, Int>>,
    val vivant: Boolean = true,
    val points: Int = 0,
)
