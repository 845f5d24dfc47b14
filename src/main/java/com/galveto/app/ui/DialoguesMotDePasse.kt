/*
 * Three password dialogs built on AlertDialog, plus small shared widgets. Each dialog keeps its
 * field values and error text in remembered Compose state. A tap on the filled button launches an
 * Api call from a remembered coroutine scope, then branches on Resultat: Ok hands control back
 * through the caller's callback, and Echec stores the message and shows it under the fields. The
 * recovery dialog runs in two steps, chosen by whether a question has been loaded, while the
 * question dialog fetches its choices once when it first appears. BoutonPlein is the filled
 * confirm button that all three share.
 */
package com.galveto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galveto.app.Champ
import com.galveto.app.data.Api
import com.galveto.app.data.Resultat
import com.galveto.app.ui.theme.AlerteAction as alerteAction
import com.galveto.app.ui.theme.Encre2 as encre2
import com.galveto.app.ui.theme.RayonBouton as rayonBouton
import com.galveto.app.ui.theme.Surface as surface
import com.galveto.app.ui.theme.Texte4 as texte4
import com.galveto.app.ui.theme.Vert as vert

import kotlinx.coroutines.launch

/**
 * Dialogues autour du mot de passe : oubli, question de secours, changement.
 */

val MargesDialogue = PaddingValues(16.dp)

// --- Mot de passe oublié -----------------

/** D'abord l'identifiant, puis la réponse à la question de secours et un nouveau mot de passe. */
@Composable
fun DialogueOubli(
    api: Api,
    surFermeture: () -> Unit,
    surConnexion: () -> Unit,
) {
    // identifiant stays after the switch to step two, because the reset call sends it again
    // alongside the answer.
    var identifiant by remember { mutableStateOf("") }
    // null means step one, asking for the identifier. Once the server returns a question the
    // dialog moves to step two, and no path sets it back to null.
    var question: String? by remember { mutableStateOf(null) }
    var reponse by remember { mutableStateOf("") }
    var nouveau by remember { mutableStateOf("") }
    var erreur: String? by remember { mutableStateOf(null) }
    // While a request is in flight this disables the confirm button, so one tap yields one call.
    var enCours by remember { mutableStateOf(false) }
    // The scope is tied to this composition, so leaving the dialog cancels any pending request.
    val portee = rememberCoroutineScope()

    val contour = RoundedCornerShape(24.dp)
    AlertDialog(
        onDismissRequest = surFermeture,
        confirmButton = {
            BoutonPlein(
                texte = if (question == null) "Continuer" else "Changer le mot de passe",
                actif = !enCours,
                surClic = {
                    enCours = true
                    erreur = null
                    portee.launch {
                        // The branch is read when the coroutine runs, so a tap in step one only
                        // fetches the question. For example, Continue with an identifier whose
                        // lookup fails leaves question null and shows the message instead.
                        if (question == null) {
                            when (
                                val r = api.questionDuCompte(identifiant)
                            ) {
                                is Resultat.Ok -> question = r.valeur.question
                                is Resultat.Echec -> erreur = r.message
                            }
                        } else {
                            // Sends the kept identifier, the answer and the new password together.
                            // On Ok the caller's surConnexion takes over.
                            when (
                                val r = api.reinitialiser(identifiant, reponse, nouveau)
                            ) {
                                is Resultat.Ok -> surConnexion()
                                is Resultat.Echec -> erreur = r.message
                            }
                        }
                        // Reached after either outcome, so the button is enabled again and the
                        // user can correct the input and retry.
                        enCours = false
                    }
                },
            )
        },
        dismissButton = {
            TextButton(onClick = surFermeture) { Text("Annuler") }
        },
        title = {
            Text("Mot de passe oublié", style = MaterialTheme.typography.titleLarge)
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The body follows the same null test on question as the button label, so text and
                // action always match the step.
                if (question == null) {
                    Text(
                        "On te pose ta question de secours.",
                        color = texte4,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Champ("TON IDENTIFIANT", identifiant, { identifiant = it })
                } else {
                    // The !! holds because this branch runs only when question is non-null.
                    Text(
                        question!!,
                        color = encre2,
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                    )
                    Champ("TA RÉPONSE", reponse, { reponse = it })
                    // Only the new password is masked; the answer is shown as typed.
                    Champ("NOUVEAU MOT DE PASSE", nouveau, { nouveau = it }, masque = true)
                }
                // erreur is cleared at the start of each tap, so an old message disappears while
                // the next request runs.
                erreur?.let {
                    Text(
                        it,
                        color = alerteAction,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        shape = contour,
        containerColor = surface,
    )
}

/** Choisir sa question de secours et y répondre. */
@Composable
fun DialogueQuestion(
    api: Api,
    surFermeture: () -> Unit,
    surSucces: () -> Unit,
) {
    // The list starts empty until the fetch below returns, so no choices render at first.
    var questions by remember { mutableStateOf<List<String>>(emptyList()) }
    // An empty choice keeps the save button disabled.
    var choisie by remember { mutableStateOf("") }
    var reponse by remember { mutableStateOf("") }
    var erreur: String? by remember { mutableStateOf(null) }
    val portee = rememberCoroutineScope()

    // Keyed on Unit, the fetch runs once when the dialog enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        when (val r = api.questionsProposees()) {
            is Resultat.Ok -> {
                questions = r.valeur.questions
                // Preselects the first proposed question. An empty list leaves choisie empty, so
                // saving stays disabled.
                choisie = questions.firstOrNull().orEmpty()
            }
            is Resultat.Echec -> erreur = r.message
        }
    }

    val contour = RoundedCornerShape(24.dp)
    AlertDialog(
        onDismissRequest = surFermeture,
        confirmButton = {
            BoutonPlein(
                texte = "Enregistrer",
                actif = choisie.isNotEmpty() && reponse.isNotBlank(),
                surClic = {
                    portee.launch {
                        // Sends the chosen question text and the answer. Success goes to
                        // surSucces, while a failure keeps the dialog open with the message.
                        when (
                            val r = api.definirQuestion(choisie, reponse)
                        ) {
                            is Resultat.Ok -> surSucces()
                            is Resultat.Echec -> erreur = r.message
                        }
                    }
                },
            )
        },
        dismissButton = {
            TextButton(onClick = surFermeture) { Text("Plus tard") }
        },
        title = {
            Text("Choisis une question de secours", style = MaterialTheme.typography.titleLarge)
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Sans elle, un mot de passe perdu ne se retrouve pas. " +
                        "Les accents et les majuscules n'ont pas d'importance.",
                    color = texte4,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Each question gets one radio-like row. A tap anywhere in the row selects it, and
                // the clip before clickable keeps the ripple inside the rounded corners.
                questions.forEach { q ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .clickable { choisie = q }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection is drawn by comparing text, so two identical question strings
                        // would both show as selected.
                        Text(
                            if (q == choisie) "◉" else "○",
                            color = vert,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // A zero-size Spacer with 5.dp horizontal padding on each side leaves a
                        // 10.dp gap.
                        Spacer(Modifier.padding(horizontal = 5.dp))
                        Text(q, color = encre2, style = MaterialTheme.typography.bodyLarge)
                    }
                }
                // The answer must be non-blank to enable saving, and it is sent as typed.
                Champ("TA RÉPONSE", reponse, { reponse = it })
                erreur?.let {
                    Text(
                        it,
                        color = alerteAction,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        shape = contour,
        containerColor = surface,
    )
}

/** Changer son mot de passe quand on le connaît encore. */
@Composable
fun DialogueChangementMotDePasse(
    api: Api,
    surFermeture: () -> Unit,
    surSucces: () -> Unit,
) {
    // The enabling rule looks only at nouveau; ancien is sent as typed.
    var ancien by remember { mutableStateOf("") }
    var nouveau by remember { mutableStateOf("") }
    var erreur: String? by remember { mutableStateOf(null) }
    val portee = rememberCoroutineScope()

    val contour = RoundedCornerShape(24.dp)
    AlertDialog(
        onDismissRequest = surFermeture,
        confirmButton = {
            BoutonPlein(
                texte = "Changer",
                actif = nouveau.isNotBlank(),
                surClic = {
                    portee.launch {
                        // Ok hands off to surSucces. Echec shows the message and keeps both fields
                        // filled, so the user can retry.
                        when (
                            val r = api.changerMotDePasse(ancien, nouveau)
                        ) {
                            is Resultat.Ok -> surSucces()
                            is Resultat.Echec -> erreur = r.message
                        }
                    }
                },
            )
        },
        dismissButton = {
            TextButton(onClick = surFermeture) { Text("Annuler") }
        },
        title = {
            Text("Changer le mot de passe", style = MaterialTheme.typography.titleLarge)
        },
        text = {
            Column(Modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both fields are masked.
                Champ("MOT DE PASSE ACTUEL", ancien, { ancien = it }, masque = true)
                Champ("NOUVEAU MOT DE PASSE", nouveau, { nouveau = it }, masque = true)
                // Nothing in this dialog sets erreur back to null, so a message stays visible
                // until a later failure replaces it.
                erreur?.let {
                    Text(
                        it,
                        color = alerteAction,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        shape = contour,
        containerColor = surface,
    )
}

/**
 * actif drives both the faded look at 40% alpha and whether taps register at all.
 */
@Composable
private fun BoutonPlein(
    texte: String,
    actif: Boolean,
    surClic: () -> Unit,
) {
    // Clip comes before background and clickable, so the fill and the ripple follow the 23.dp
    // radius. That radius is half the 46.dp minimum height, which gives fully rounded ends at that
    // height.
    Box(
        Modifier
            .heightIn(min = 46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(if (actif) vert else vert.copy(alpha = 0.4f))
            .clickable(enabled = actif, onClick = surClic)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label uses the surface colour so it stands out on the green fill.
        Text(texte, color = surface, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * A full-width text link that only calls surClic; what opens is up to the caller.
 */
@Composable
fun LienOubli(surClic: () -> Unit) {
    // The vertical padding sits inside the clickable, so the tap area reaches beyond the text
    // itself.
    Text(
        "Mot de passe oublié ?",
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(rayonBouton))
            .clickable(onClick = surClic)
            .padding(vertical = 10.dp),
        color = vert,
        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
    )
}

/** Trait horizontal d'un pixel de haut. */
@Composable
fun Filet(couleur: Color) {
    // The line spans the full width of its parent, and the caller supplies its colour.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(couleur)
    )
}
