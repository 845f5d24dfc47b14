/*
 * Second light palette, with corner radii and the avatar tint choice. TeintesAvatar holds six
 * Identite triples; the first three reuse the Vert, Corail and Violet groups below. teintesDe
 * takes the name's hashCode, negates it if negative, masks the sign bit, then takes the result
 * modulo 6. Example: "a" hashes to 97, and 97 % 6 = 1, which gives the Corail triple.
 * Int.MIN_VALUE stays negative after negation, so the mask turns it into 0 and picks the first
 * triple.
 */
package com.galveto.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

const val InclinaisonAvatar = -3f                       // l'angle des initiales

/**
 * With VertPale as the background and VertFonce as the ink, this is the border of the first avatar
 * triple.
 */
val Vert = Color(0xFF1F8A5B)
val VertFonce = Color(0xFF0F3D2B)
val VertTresFonce = Color(0xFF0E2E22)
val VertPale = Color(0xFFE4F0E8)
val VertAvatar = Color(0xFFE9F0EB)
val VertClair = Color(0xFFBFD3C8)
val VertTresClair = Color(0xFF9FBCAC)
/**
 * Border of the sixth avatar triple in TeintesAvatar.
 */
val Laiton = Color(0xFFB9975B)
val IvoireLaiton = Color(0xFFF0E4CB)

val Encre2 = Color(0xFF0E2018)
val Texte2 = Color(0xFF5B6B62)
val Texte3 = Color(0xFF6F7C74)
val Texte4 = Color(0xFF6F7C74)           // même ton que Texte3
val Tertiaire = Color(0xFF8D9A92)
val Tertiaire2 = Color(0xFF9AA79F)
val Ligne = Color(0xFFDEE8E2)
val Ligne2 = Color(0xFFE6EEE9)
val Ligne3 = Color(0xFFC3CEC7)
val LignePointille = Color(0xFFAFC0B6)

val Page = Color(0xFFE7EEEA)
val Surface = Color(0xFFF8FBF9)
val SurfaceAlt = Color(0xFFEFF5F1)
val Champ = Color(0xFFECF3EF)

val Blanc = Color(0xFFFFFFFF)

/**
 * These three colors form the second avatar triple, and the Violet group below forms the third.
 */
val Corail = Color(0xFFD08A4E)
val CorailFond = Color(0xFFF5E9DC)
val CorailTexte = Color(0xFF8A4E18)

val Violet2 = Color(0xFF7C74A8)
val VioletFond = Color(0xFFECEAF4)
val VioletTexte = Color(0xFF3E3A57)

val AlerteFond = Color(0xFFF7F2E6)
val AlerteBord = Color(0xFFE7DBC0)
val AlerteTitre = Color(0xFF6B5320)
val AlerteTexte = Color(0xFF8A7340)
val AlerteAction = Color(0xFFA33F1C)

val InterrupteurOff = Color(0xFFD6D0C4)

/**
 * The alpha bytes are below full, so both of these overlay what lies beneath them instead of
 * hiding it.
 */
val VoileCamera = Color(0x61000000)
val ContourClair = Color(0x4DFFFFFF)

/** Teintes d'avatar : chaque triplet donne le fond, le bord et l'encre des initiales. */
val TeintesAvatar = listOf(
    Identite(VertPale, Vert, VertFonce),
    Identite(CorailFond, Corail, CorailTexte),
    Identite(VioletFond, Violet2, VioletTexte),
    Identite(Color(0xFFF7E7E7), Color(0xFFC46B6B), Color(0xFF8C3535)),
    Identite(Color(0xFFE6EFF3), Color(0xFF5B93AC), Color(0xFF274B5C)),
    Identite(Color(0xFFF3EFDD), Laiton, Color(0xFF6B5320)),
)

/** Rayons d'arrondi. */
val RayonBulleRecue = 18.dp
val RayonCarte = 20.dp
val RayonChamp = 15.dp
val RayonBouton = 16.dp
val RayonPetit = 10.dp
/**
 * Same 16 dp as RayonBouton.
 */
val RayonAvatar = 16.dp

/** Paire déterministe d'un avatar à partir d'un nom (même nom → même teinte). */
fun teintesDe(nom: String): Identite =
    TeintesAvatar[(nom.hashCode().let { if (it < 0) -it else it } and Int.MAX_VALUE) % TeintesAvatar.size]
