/*
 * Dark palette held in a singleton object, so its members are read as Pirate.Vert and so on. Vert,
 * VertFonce, Fond, Surface and EnLigne also exist as top-level colors in this package, and inside
 * this object the bare names refer to the members.
 */
package com.galveto.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette sombre « Pirate ».
 */
object Pirate {
    // Accents
    val Vert          = Color(0xFF25D366)
    val VertFonce     = Color(0xFF1FA855)
    val VertSourd     = Color(0xFF143A24)
    /**
     * Same RGB as Vert with a partial alpha byte, which makes it a translucent green.
     */
    val VertHalo      = Color(0x5525D366)
    val Orange        = Color(0xFFFF8C00)
    val OrangeVif     = Color(0xFFFF6D00)
    val OrangeSourd   = Color(0xFF3A2410)

    // Fonds & surfaces
    val Fond             = Color(0xFF0E0E10)
    val Surface          = Color(0xFF1C1C1E)
    val SurfaceHaute     = Color(0xFF2C2C2E)
    val SurfaceTresHaute = Color(0xFF3A3A3C)
    val Filet            = Color(0x14FFFFFF)
    val FiletFort        = Color(0x22FFFFFF)

    // Texte
    val Texte            = Color(0xFFFFFFFF)
    val TexteDoux        = Color(0xFF8E8E93)
    val TexteEteint      = Color(0xFF6E6E73)

    // États
    val Danger           = Color(0xFFE5484D)
    val DangerSourd      = Color(0xFF3A1518)
    /**
     * Same value as Vert.
     */
    val EnLigne          = Color(0xFF25D366)
    val Lu               = Color(0xFF4CC9FF)

    // Bulles
    val BulleMoi         = Color(0xFF1FA855)
    val BulleAutre       = Color(0xFF2C2C2E)
    val BulleNotes       = Color(0xFFFF8C00)
    val BulleNotesFin    = Color(0xFFFF6D00)
}
