package com.galveto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Direction pad: lays out four arrow buttons and reports each press as a direction pair.
@Composable
private fun Manette(actif: Boolean, surDirection: (Int, Int) -> Unit) {
    // Directions are (row delta, column delta) pairs: up is (-1, 0) and down is (1, 0), so rows
    // grow downward as in screen coordinates.
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Every arrow receives the same actif flag, so the pad is enabled or disabled as a whole.
        Fleche("↑", actif) { surDirection(-1, 0) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left and right change only the column, keeping the row delta at zero.
            Fleche("←", actif) { surDirection(0, -1) }
            Fleche("↓", actif) { surDirection(1, 0) }
            Fleche("→", actif) { surDirection(0, 1) }
        }
    }
}
