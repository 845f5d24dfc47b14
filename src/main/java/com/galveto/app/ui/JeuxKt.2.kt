package com.galveto.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galveto.app.data.Partie
import com.galveto.app.ui.theme.laiton
import com.galveto.app.ui.theme.ligne
import com.galveto.app.ui.theme.surface

/** Couleurs des serpents, attribuées selon leur rang dans la partie. */
private val COULEURS_SERPENTS = listOf(
    Color(0xFF6FCF97), Color(0xFFF2A65F), Color(0xFF7DA8FF),
    Color(0xFFE8D24A), Color(0xFFC792EA),
)

/** Grille du serpent : aire de jeu carrée, pommes en laiton,
 *  un carré arrondi par case de serpent, atténué quand le serpent est mort. */
@Composable
private fun Grille(partie: Partie) {
    // Without a size in the state, the grid falls back to 21 cells per side.
    val cote = partie.etat.cote ?: 21
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(18.dp))
            .background(surface)
            .border(1.dp, ligne, RoundedCornerShape(18.dp))
            .padding(4.dp),
    ) {
        // Cell size comes from the smaller side, so the grid stays square even if the canvas is
        // not; with a 420 px canvas and 21 cells, each cell is 20 px.
        val c = size.minDimension / cote
        partie.etat.pommes.forEach { p ->
            if (p.size == 2) {
                // Pomme centrée dans sa case (ligne, colonne)
                drawCircle(laiton, c * 0.34f, Offset((p[1] + 0.5f) * c, (p[0] + 0.5f) * c))
            }
        }
        partie.etat.serpents.forEachIndexed { i, serp ->
            val base = COULEURS_SERPENTS[i % COULEURS_SERPENTS.size]
            val col = if (serp.vivant) base else base.copy(alpha = 0.28f)
            // La tête (indice 0) occupe presque toute la case, le corps est plus resserré
            serp.corps.forEachIndexed { j, p ->
                if (p.size != 2) return@forEachIndexed
                // Head inset is 4% of the cell, body inset 12%, so a 20 px cell draws a 18.4 px
                // head and a 15.2 px body segment, both centred.
                val inset = if (j == 0) c * 0.04f else c * 0.12f
                // Points are (row, column): index 1 gives x, index 0 gives y.
                val topLeft = Offset(p[1] * c + inset, p[0] * c + inset)
                this.drawRoundRect(col, topLeft, Size(c - 2 * inset, c - 2 * inset), CornerRadius(c * 0.3f, c * 0.3f))
            }
        }
    }
}
