package com.galveto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveto.app.ui.theme.encre2
import com.galveto.app.ui.theme.vert

@Composable
fun EcranJeux(
    surQuitter: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Scroll is applied before padding, so the padding scrolls with the content instead of staying
    // fixed at the edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        EnTete("JEUX 4 JOUEURS", "Le salon accueille jusqu'a 4 personnes. Tu joues toujours sur ton telephone.")
        // Tapping this card calls surQuitter, so it leaves the screen rather than starting a game.
        CarteAction(
            titre = "Morpion",
            detail = "Le premier qui arrive a aligner 3 jetons a gagne.",
            surClic = { surQuitter() }
        )
        // The click handler is empty, so this card reacts to a tap without doing anything.
        CarteAction(
            titre = "Bataille navale",
            detail = "Prevois une grande grille. Les propositions de flotte s'affichent ici.",
            surClic = {}
        )
    }
}

@Composable
private fun Plateau(
    plateau: List<String>,
    surColonne: (Int) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // One cell per board entry, each taking an equal share of the row width through
        // weight(1f); an empty list draws an empty row.
        List(plateau.size) { index: Int ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White.copy(alpha = 0.05f))
                    .padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the exact strings "X" and "O" are shown as marks; any other value,
                // including an empty string, falls to the else label.
                Text(
                    text = when (plateau[index]) {
                        "X" -> "X"
                        "O" -> "O"
                        else -> "gauche"
                    },
                    color = encre2,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                // Labels are one-based: index 0 shows "Colonne 1", so index 4 shows "Colonne 5".
                Text(
                    text = when (index) {
                        0 -> "Colonne 1"
                        1 -> "Colonne 2"
                        else -> "Colonne ${index + 1}"
                    },
                    color = encre2,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(8.dp))
                // The index passed back is the zero-based list position, not the number printed in
                // the label above.
                Text(
                    text = "Jouer",
                    color = vert,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.06f))
                        .clickable { surColonne(index) }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
        }
    }
}

@Composable
fun CarteAction(
    titre: String,
    detail: String,
    surClic: () -> Unit
) {
    BoutonJeu(titre, detail, surClic)
}

@Composable
private fun BoutonJeu(
    titre: String,
    detail: String,
    surClic: () -> Unit
) {
    // Clip comes before background and clickable so the fill and the touch ripple follow the
    // rounded corners; padding last keeps the whole card, margins included, tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(vert)
            .clickable(onClick = surClic)
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(titre, style = Gras.copy(fontSize = 20.sp))
        Text(detail, style = Courant.copy(color = encre2.copy(alpha = 0.9f)))
    }
}
