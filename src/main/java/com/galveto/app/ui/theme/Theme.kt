package com.galveto.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.galveto.app.R
import com.galveto.app.ui.theme.Vert as vert
import com.galveto.app.ui.theme.Blanc as blanc
import com.galveto.app.ui.theme.VertPale as vertPale
import com.galveto.app.ui.theme.VertFonce as vertFonce
import com.galveto.app.ui.theme.IvoireLaiton as ivoireLaiton
import com.galveto.app.ui.theme.Laiton as laiton
import com.galveto.app.ui.theme.Page as page
import com.galveto.app.ui.theme.Encre2 as encre2
import com.galveto.app.ui.theme.Surface as surface
import com.galveto.app.ui.theme.SurfaceAlt as surfaceAlt
import com.galveto.app.ui.theme.Texte3 as texte3
import com.galveto.app.ui.theme.AlerteAction as alerteAction
import com.galveto.app.ui.theme.Ligne as ligne
import com.galveto.app.ui.theme.Ligne2 as ligne2

// Famille Instrument Serif (`R.font.instrument_serif`), une seule instance de poids normal.
// Réservée aux titres : displayLarge/Medium/Small, headlineSmall et titleLarge.
val Serif = FontFamily(Font(R.font.instrument_serif, FontWeight.Normal))

// Plus Jakarta Sans variable : chaque poids est déclaré avec son réglage de variation
// `wght` correspondant, pour que la police variable rende le trait demandé.
private fun sans(poids: Int) = Font(
    R.font.jakarta,
    FontWeight(poids),
    variationSettings = FontVariation.Settings(FontVariation.weight(poids)),
)

/**
 * The four declared weights are the only ones the variable font is set up for here. 400, 600 and
 * 700 match FontWeight.Normal, SemiBold and Bold used by the styles below. A style that asks for
 * any other weight is matched by Compose to one of these four instances, not rendered at that
 * exact wght value.
 */
val Sans = FontFamily(
    sans(400),
    sans(500),
    sans(600),
    sans(700),
)

/**
 * Schéma clair Kinetik, construit sur `lightColorScheme` et ancré sur la palette Kinetik.
 */
private val SchemaClair = lightColorScheme(
    primary = vert,
    onPrimary = blanc,
    primaryContainer = vertPale,
    onPrimaryContainer = vertFonce,
    secondary = vertFonce,
    onSecondary = ivoireLaiton,
    tertiary = laiton,
    onTertiary = blanc,
    background = page,
    onBackground = encre2,
    surface = surface,
    onSurface = encre2,
    surfaceVariant = surfaceAlt,
    onSurfaceVariant = texte3,
    error = alerteAction,
    onError = blanc,
    outline = ligne,
    outlineVariant = ligne2,
)

/**
 * Typographie Kinetik.
 * La serif (Instrument Serif) couvre les titres ; le corps et les libellés sont en
 * Plus Jakarta Sans ([Sans]).
 *
 * Cartographie des rôles Kinetik → slots M3 :
 *  - displayLarge   : serif 44 / 46, ls −0,4
 *  - displayMedium  : serif 38 / 40, ls −0,3
 *  - displaySmall   : serif 32 / 34, ls −0,2
 *  - headlineSmall  : serif 30 / 32
 *  - titleLarge     : serif 21 / 24
 *  - titleMedium    : sans 17 / 22, 600, ls −0,17
 *  - titleSmall     : sans 16 / 21, 700, ls −0,24
 *  - bodyLarge/Medium/Small : sans 400, 15 / 22, 14 / 20, 13 / 19
 *  - labelLarge     : sans 15 / 20, 600, ls −0,15
 *  - labelMedium    : sans 12 / 16, 600
 *  - labelSmall     : sans 10 / 13, 600, ls +1,8 (petites caps)
 */
private val TypographieKinetik = Typography(
    displayLarge = androidx.compose.ui.text.TextStyle(
        fontFamily = Serif,
        fontSize = 44.sp,
        lineHeight = 46.sp,
        letterSpacing = (-0.4).sp,
    ),
    displayMedium = androidx.compose.ui.text.TextStyle(
        fontFamily = Serif,
        fontSize = 38.sp,
        lineHeight = 40.sp,
        letterSpacing = (-0.3).sp,
    ),
    displaySmall = androidx.compose.ui.text.TextStyle(
        fontFamily = Serif,
        fontSize = 32.sp,
        lineHeight = 34.sp,
        letterSpacing = (-0.2).sp,
    ),
    headlineSmall = androidx.compose.ui.text.TextStyle(
        fontFamily = Serif,
        fontSize = 30.sp,
        lineHeight = 32.sp,
    ),
    titleMedium = androidx.compose.ui.text.TextStyle(
        fontFamily = Sans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        lineHeight = 22.sp,
        letterSpacing = (-0.17).sp,
    ),
    titleSmall = androidx.compose.ui.text.TextStyle(
        fontFamily = Sans,
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp,
        lineHeight = 21.sp,
        letterSpacing = (-0.24).sp,
    ),
    // En-tête de sous-écran, en serif sans poids explicite.
    titleLarge = androidx.compose.ui.text.TextStyle(
        fontSize = 21.sp,
        lineHeight = 24.sp,
        fontFamily = Serif,
    ),

    // Texte de corps Kinetik — Plus Jakarta Sans.
    bodyLarge = androidx.compose.ui.text.TextStyle(
        fontFamily = Sans,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 22.sp,
    ),
    bodyMedium = androidx.compose.ui.text.TextStyle(
        fontFamily = Sans,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    bodySmall = androidx.compose.ui.text.TextStyle(
        fontFamily = Sans,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    ),
    // ---- Rôles de libellé Kinetik — Plus Jakarta Sans. ----
    labelLarge = androidx.compose.ui.text.TextStyle(
        fontFamily = Sans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        letterSpacing = (-0.15).sp,
    ),
    labelMedium = androidx.compose.ui.text.TextStyle(
        fontFamily = Sans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    ),
    // Petites caps (tracking large).
    labelSmall = androidx.compose.ui.text.TextStyle(
        fontFamily = Sans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 10.sp,
        lineHeight = 13.sp,
        letterSpacing = 1.8.sp,
    ),
)

/**
 * Wraps content in the Kinetik light scheme and typography whatever the system setting, so screens
 * must not expect dark colours from MaterialTheme. headlineLarge, headlineMedium and the other
 * Typography slots not set above keep the Material 3 defaults. They do not use Serif or Sans, so a
 * screen using them will not match the Kinetik styles.
 */
@Composable
fun ThemeGalveTo(content: @Composable () -> Unit) {
    // Le mode sombre du système est lu mais ignoré : la palette claire Kinetik s'applique toujours.
    @Suppress("UNUSED_VARIABLE")
    val sombre = isSystemInDarkTheme()
    // Colour roles not named in SchemaClair, such as secondaryContainer or tertiaryContainer, come
    // from lightColorScheme defaults rather than the Kinetik palette. Components that read those
    // roles will show baseline Material colours.
    MaterialTheme(
        colorScheme = SchemaClair,
        typography = TypographieKinetik,
        content = content,
    )
}
