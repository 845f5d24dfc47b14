package com.galveto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.ui.theme.texte3

private val Gras: TextStyle = TextStyle(fontWeight = FontWeight.Bold)
private val Courant: TextStyle = TextStyle(fontWeight = FontWeight.Normal)

// Clears the previous error, then launches the move for the chosen column.
private fun tableColumnSelected(surErreur: (Any?) -> Unit, portee: (suspend () -> Unit) -> Unit, api: Api, partie: Partie, colonne: Int) {
    surErreur(null)
    // The move runs inside portee, so the error set by surErreur(null) above is already cleared
    // before it starts; a failure then reports only the exception message, which may be null.
    portee {
        try {
            api.jouer(partie, colonne)
        } catch (e: Exception) {
            surErreur(e.message)
        }
    }
}

private fun tableOpenPanel(portee: (suspend () -> Unit) -> Unit, api: Api, surOuverture: (Any?) -> Unit, surErreur: (Any?) -> Unit) {
    portee {
        try {
            // surOuverture runs only if nouvellePartie returns; otherwise only surErreur gets
            // called.
            surOuverture(api.nouvellePartie())
        } catch (e: Exception) {
            surErreur(e.message)
        }
    }
}

private fun tableDetails(portee: (suspend () -> Unit) -> Unit, api: Api, partie: Partie, surOuverture: (Any?) -> Unit) {
    portee {
        // Unlike the other launchers, a failure here is not caught, so it goes to whatever portee
        // does with exceptions.
        surOuverture(api.partie(partie))
    }
}

@Composable
private fun Joueur(nom: String, couleur: Color, actif: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The active player's dot grows from 20 to 26 dp and its name turns bold, so whose turn it
        // is shows at a glance.
        Box(Modifier.size(if (actif) 26.dp else 20.dp).clip(CircleShape).background(couleur))
        Spacer(Modifier.width(8.dp))
        Text(nom, style = if (actif) Gras else Courant.copy(color = texte3))
    }
}
