package com.galveto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galveto.app.ui.theme.encre2
import com.galveto.app.ui.theme.ligne
import com.galveto.app.ui.theme.page
import com.galveto.app.ui.theme.surface

// Puissance 4 : 42 cases : '1', '2' ou '.'
private val JetonUn = CouleurSoi
/**
 * Any character other than '1' or '2' is drawn in the page colour, as an empty hole.
 */
private val JetonDeux = Color(0xFFD43A4A)

@Composable
private fun Plateau(grille: String, alignement: List<List<Int>>?, jouable: Boolean, surColonne: (Int) -> Unit) {
    // Cases (ligne, colonne) de l'alignement gagnant, mises en évidence
    val gagnantes = alignement?.map { it[0] to it[1] }?.toSet() ?: emptySet()
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(7f / 6f)
            .clip(RoundedCornerShape(20.dp))
            .background(surface)
            .border(1.dp, ligne, RoundedCornerShape(20.dp))
            .padding(6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(Modifier.fillMaxSize()) {
            for (col in 0..6) {
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(enabled = jouable) { surColonne(col) },
                    verticalArrangement = Arrangement.SpaceEvenly,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    for (lig in 0..5) {
                        // Cell index is row-major, 7 per row, so row 0 is the top: row 2, column 3
                        // gives index 17. A short or empty grid shows the missing cells as empty
                        // ('.').
                        val c = grille.getOrNull(lig * 7 + col) ?: '.'
                        val gagne = (lig to col) in gagnantes
                        Box(
                            Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .padding(3.dp)
                                .clip(CircleShape)
                                .background(
                                    when (c) { '1' -> JetonUn; '2' -> JetonDeux; else -> page }
                                )
                                .then(
                                    if (gagne) Modifier.border(3.dp, encre2, CircleShape) else Modifier
                                )
                        )
                    }
                }
            }
        }
    }
}
