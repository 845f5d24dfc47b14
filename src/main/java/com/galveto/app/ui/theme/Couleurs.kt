/*
 * Light palette of package-level Compose colors built from ARGB longs. Every value here has a full
 * alpha byte, so all are opaque, and any file in this package can use them unqualified.
 */
package com.galveto.app.ui.theme

import androidx.compose.ui.graphics.Color

val Fond = Color(0xFFF7F7F6)
val FondHaut = Color(0xFFE9F3F3)
val Panneau = Color(0xFFFFFFFF)
val PanneauSurvol = Color(0xFFFAFAF9)
val Accent = Color(0xFF1F5F5F)
val AccentFonce = Color(0xFF164848)
val AccentPale = Color(0xFFDCEDED)
val Encre = Color(0xFF14171B)
val Gris = Color(0xFF6E7279)
val GrisPale = Color(0xFF8F9299)
val Trait = Color(0xFFEAE9E6)
val TraitChamp = Color(0xFFDCDBD7)
val TraitFin = Color(0xFFF0EFEC)
val Rouge = Color(0xFFB4494A)
val EnLigne = Color(0xFF2E9B57)
