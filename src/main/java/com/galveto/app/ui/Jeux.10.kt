package com.galveto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveto.app.ui.theme.champ
import com.galveto.app.ui.theme.encre2
import com.galveto.app.ui.theme.surface
import com.galveto.app.ui.theme.tertiaire

/**
 * Shared bold base style; copy() sets colour and size for each use.
 */
private val Gras = TextStyle(fontWeight = FontWeight.Bold)

// Clickable rounded square with a centred glyph; dimmed and disabled when not active.
@Composable
private fun Fleche(glyphe: String, actif: Boolean, surClic: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the ripple follow the 18.dp
    // rounded corners. The 64.dp size is fixed and does not depend on the glyph.
    Box(
        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(18.dp))
            .background(if (actif) champ else surface).clickable(enabled = actif, onClick = surClic),
        contentAlignment = Alignment.Center
    ) {
        // The glyph colour switches with actif, alongside the background, so an inactive arrow
        // reads as dimmed and not only unclickable.
        Text(
            glyphe,
            style = Gras.copy(color = if (actif) encre2 else tertiaire, fontSize = 26.sp)
        )
    }
}
