package com.galveto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveto.app.ui.theme.laiton
import com.galveto.app.ui.theme.champ
import com.galveto.app.ui.theme.ligne
import com.galveto.app.ui.theme.surface
import com.galveto.app.ui.theme.texte3

private val Gras = TextStyle(
    color       = Blanc,
    fontSize    = 16.sp,
    fontWeight  = FontWeight.Bold,
    fontFamily  = FontFamily.SansSerif,
    lineHeight  = 22.sp
)

private val Courant = TextStyle(
    color       = Blanc,
    fontSize    = 15.sp,
    fontFamily  = FontFamily.SansSerif,
    lineHeight  = 20.sp
)

/**
 * Secondary text uses the same white at 70% opacity, so it follows any change to Blanc.
 */
private val Discret = TextStyle(
    color       = Blanc.copy(alpha = 0.7f),
    fontSize    = 14.sp,
    fontFamily  = FontFamily.SansSerif,
    lineHeight  = 19.sp
)

/** Carte de jeu cliquable : titre + infos + action, avec bouton de fermeture optionnel. */
@Composable
private fun CarteJeu(
    titre: String,
    detail: String,
    action: String,
    surFermeture: (() -> Unit)? = null,
    surClic: () -> Unit
) {
    val forme = RoundedCornerShape(20.dp)
    // Clip comes before background and clickable so the fill and the press ripple follow the
    // rounded corners; padding comes last so the whole padded area stays clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forme)
            .background(surface)
            .border(1.dp, ligne, forme)
            .clickable(onClick = surClic)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the text column take the remaining width, pushing the action label and
        // close button to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = titre, style = Gras.copy(fontSize = 17.sp))
            Text(text = detail, style = Discret)
        }
        Text(
            text  = action,
            style = Courant.copy(color = laiton, fontWeight = FontWeight.Bold)
        )
        // The close button exists only when a close callback is given; with null the row ends at
        // the action label and the whole card stays the single click target.
        if (surFermeture != null) {
            Spacer(modifier = Modifier.width(10.dp))
            // This box has its own clickable, so a tap on the cross triggers surFermeture and not
            // surClic of the enclosing row.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(champ)
                    .clickable(onClick = surFermeture),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "✕", style = Courant.copy(color = texte3))
            }
        }
    }
}
