package com.galveto.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galveto.app.ui.theme.encre2
import com.galveto.app.ui.theme.laiton
import com.galveto.app.ui.theme.ligne
import com.galveto.app.ui.theme.page
import com.galveto.app.ui.theme.surface
import com.galveto.app.ui.theme.tertiaire
import com.galveto.app.ui.theme.texte3
import com.galveto.app.ui.theme.vert

// Text roles for the drawing game
val DessinGras = TextStyle(color = encre2, fontSize = 18.sp, fontWeight = FontWeight.Bold)

val DessinCourant = TextStyle(color = encre2, fontSize = 15.sp)

val DessinDiscret = TextStyle(color = texte3, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

// Pirate game palette, taken from the theme colours
val PirateVert = vert
/**
 * The orange role is taken from the laiton theme colour.
 */
val PirateOrange = laiton
val PirateTexte = encre2
val PirateDoux = texte3
val PirateEteint = tertiaire
val PirateSurface = surface
val PirateFilet = ligne
val PirateFond = page

// Text roles shared by the game screens

private val TitreJeu = TextStyle(color = encre2, fontSize = 28.sp, fontWeight = FontWeight.Bold)

/**
 * Same values as DessinGras but a separate private copy, so changing one style does not change the
 * other.
 */
private val Gras = TextStyle(color = encre2, fontSize = 18.sp, fontWeight = FontWeight.Bold)

private val Courant = TextStyle(color = encre2, fontSize = 15.sp)

private val Discret = TextStyle(color = texte3, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

/**
 * The two token colours are vert and laiton, so they match PirateVert and PirateOrange.
 */
private val JetonUn = vert

private val JetonDeux = laiton

/**
 * Six snake colours, the first two being the same theme colours as the two tokens. Any indexing
 * past six entries has to wrap or clamp.
 */
private val COULEURS_SERPENTS = listOf(vert, laiton, Color(0xFF5B93AC), Color(0xFFC46B6B), Color(0xFF7C74A8), Color(0xFFB9975B))
