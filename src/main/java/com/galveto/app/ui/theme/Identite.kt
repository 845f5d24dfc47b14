package com.galveto.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Teintes d'un avatar : le fond, le bord et l'encre des initiales.
 */
data class Identite(val fond: Color, val bord: Color, val encre: Color)
