/*
 * Parent-side family screen. It lists the children from the Api and registers new ones. One dialog
 * either sets a child's password or adds a parent to that child. When `journal` is non-null, the
 * same scrolling column shows that child's merged log instead of the list, and the back button
 * leaves the log before it ever calls surRetour. Each action runs in the composition scope and
 * reports failure through `erreur`; successes update the local list by appending a new child or
 * replacing the one with the same id.
 */
package com.galveto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.dp
import com.galveto.app.Champ
import com.galveto.app.data.Api
import com.galveto.app.data.Enfant
import com.galveto.app.data.JournalEnfant
import com.galveto.app.data.Resultat
import com.galveto.app.ui.theme.AlerteAction as alerteAction
import com.galveto.app.ui.theme.Champ as champ
import com.galveto.app.ui.theme.Encre2 as encre2
import com.galveto.app.ui.theme.Page as page
import com.galveto.app.ui.theme.Surface as surface
import com.galveto.app.ui.theme.Tertiaire as tertiaire
import kotlinx.coroutines.launch

/** Ce que le dialogue d'un enfant demande : un nouveau mot de passe, ou l'identifiant d'un parent. */
private enum class Saisie { MotDePasse, Parent }

/**
 * Mes enfants : la liste, l'inscription d'un enfant, l'ajout d'un parent, le mot de passe d'un
 * enfant et son journal (messages et évènements).
 */
@Composable
fun EcranFamille(api: Api, surRetour: () -> Unit) {
    // Filled once by the effect below; it stays empty if that load fails.
    var enfants by remember { mutableStateOf<List<Enfant>>(emptyList()) }
    var erreur by remember { mutableStateOf<String?>(null) }
    // Shown under the error line after a successful password change.
    var info by remember { mutableStateOf<String?>(null) }
    // The next two fields back the registration form and are emptied only after a successful
    // registration.
    var identifiant by remember { mutableStateOf("") }
    var motDePasse by remember { mutableStateOf("") }
    // The child and the kind of input the dialog is for; null closes the dialog.
    var saisie by remember { mutableStateOf<Pair<Enfant, Saisie>?>(null) }
    // Non-null switches the screen title and content to this child's log.
    var journal by remember { mutableStateOf<JournalEnfant?>(null) }
    val portee = rememberCoroutineScope()

    // Keyed on Unit, so the list loads once when the screen enters composition.
    LaunchedEffect(Unit) {
        when (val r = api.enfants()) {
            is Resultat.Ok -> enfants = r.valeur
            is Resultat.Echec -> erreur = r.message
        }
    }

    // Un enfant mis à jour par le serveur remplace l'ancien dans la liste.
    fun remplacer(enfant: Enfant) {
        // If no child has this id, the list stays unchanged.
        enfants = enfants.map { if (it.id == enfant.id) enfant else it }
    }

    saisie?.let { (enfant, quoi) ->
        var valeur by remember(enfant, quoi) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { saisie = null },
            confirmButton = {
                TextButton(onClick = {
                    portee.launch {
                        // Clears the previous error before the call.
                        erreur = null
                        // Each branch gives null on success or the server's message on failure,
                        // and the single assignment below shows or clears the error.
                        val echec = when (quoi) {
                            // The password is sent exactly as typed, while the parent identifier
                            // below is trimmed.
                            Saisie.MotDePasse -> when (val r = api.motDePasseEnfant(enfant.id, valeur)) {
                                is Resultat.Ok -> { info = "Mot de passe de ${enfant.username} changé"; null }
                                is Resultat.Echec -> r.message
                            }
                            Saisie.Parent -> when (val r = api.ajouterParent(enfant.id, valeur.trim())) {
                                is Resultat.Ok -> { remplacer(r.valeur); null }
                                is Resultat.Echec -> r.message
                            }
                        }
                        erreur = echec
                        // The dialog closes after the call, whether it succeeded or failed.
                        saisie = null
                    }
                }) { Text("Valider") }
            },
            dismissButton = { TextButton(onClick = { saisie = null }) { Text("Annuler") } },
            title = { Text(enfant.username, style = MaterialTheme.typography.titleLarge) },
            text = {
                if (quoi == Saisie.MotDePasse) Champ("NOUVEAU MOT DE PASSE", valeur, { valeur = it }, masque = true)
                else Champ("IDENTIFIANT DU PARENT", valeur, { valeur = it })
            },
        )
    }

    Column(Modifier.fillMaxSize().background(page).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Inside a log, back returns to the list; on the list, it leaves the screen.
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(champ)
                    .clickable { if (journal != null) journal = null else surRetour() },
                contentAlignment = Alignment.Center,
            ) { Text("←", color = encre2, style = MaterialTheme.typography.titleLarge) }
            Spacer(Modifier.width(14.dp))
            Text(
                journal?.let { "Journal de ${it.enfant.username}" } ?: "Mes enfants",
                color = encre2, style = MaterialTheme.typography.displaySmall,
            )
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            erreur?.let { Text(it, color = alerteAction, style = MaterialTheme.typography.bodyMedium) }
            info?.let { Text(it, color = tertiaire, style = MaterialTheme.typography.bodyMedium) }
            // Copied into a local value so the null check can smart-cast it; the delegated state
            // property cannot be smart-cast.
            val j = journal
            if (j != null) {
                // Messages et évènements en un seul fil, du plus ancien au plus récent.
                val lignes = (j.messages.map { it.creeLe to LigneJournal.Message(it) } +
                    j.evenements.map { it.creeLe to LigneJournal.Evenement(it) }).sortedBy { it.first }.map { it.second }
                // The merged lines are sorted on creeLe compared as plain strings, so the order is
                // chronological only when all timestamps share one sortable format. The sort is
                // stable, so on equal timestamps messages come before events. An empty log shows a
                // placeholder line.
                if (lignes.isEmpty()) Text("Rien pour l'instant.", color = tertiaire)
                lignes.forEach { LigneDuJournal(it) }
            } else {
                enfants.forEach { enfant ->
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(surface).padding(14.dp)) {
                        Text(enfant.username, color = encre2, style = MaterialTheme.typography.titleMedium)
                        // With no parents, the line reads "Parents : " followed by nothing.
                        Text("Parents : " + enfant.parents.joinToString(", "), color = tertiaire, style = MaterialTheme.typography.bodySmall)
                        Row {
                            // A successful fetch switches the screen to the log. A failure stays
                            // on the list and shows the error; this path does not clear an earlier
                            // error first.
                            TextButton(onClick = {
                                portee.launch {
                                    when (val r = api.journal(enfant.id)) {
                                        is Resultat.Ok -> journal = r.valeur
                                        is Resultat.Echec -> erreur = r.message
                                    }
                                }
                            }) { Text("Journal") }
                            // Both buttons open the same dialog and differ only in the kind of
                            // input paired with the child.
                            TextButton(onClick = { saisie = enfant to Saisie.MotDePasse }) { Text("Mot de passe") }
                            TextButton(onClick = { saisie = enfant to Saisie.Parent }) { Text("Ajouter un parent") }
                        }
                    }
                }
                Text("INSCRIRE UN ENFANT", color = tertiaire, style = MaterialTheme.typography.labelSmall)
                Champ("IDENTIFIANT", identifiant, { identifiant = it })
                Champ("MOT DE PASSE", motDePasse, { motDePasse = it }, masque = true)
                TextButton(
                    onClick = {
                        portee.launch {
                            erreur = null
                            // The identifier is trimmed and the password is not. Success appends
                            // the new child and empties both fields; failure keeps them so they
                            // can be corrected.
                            when (val r = api.inscrireEnfant(identifiant.trim(), motDePasse)) {
                                is Resultat.Ok -> { enfants = enfants + r.valeur; identifiant = ""; motDePasse = "" }
                                is Resultat.Echec -> erreur = r.message
                            }
                        }
                    },
                    enabled = identifiant.isNotBlank() && motDePasse.isNotBlank(),
                ) { Text("Inscrire") }
            }
        }
    }
}

/** Une ligne du journal : un message, ou un évènement avec ses détails. */
@Composable
private fun LigneDuJournal(ligne: LigneJournal) {
    val (titre, detail) = when (ligne) {
        is LigneJournal.Message -> with(ligne.message) {
            val vers = groupe ?: destinataire ?: ""
            "$expediteur → $vers" to ((body ?: fichierNom ?: "") + (supprimeLe?.let { " (supprimé)" } ?: ""))
        }
        is LigneJournal.Evenement -> with(ligne.evenement.details) {
            ligne.evenement.type to listOfNotNull(
                ip?.let { "ip $it" }, appareil, par?.let { "par $it" }, parent?.let { "parent $it" },
                destinataireId?.let { "à #$it" }, groupeId?.let { "groupe #$it" },
            ).joinToString(" · ")
        }
    }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(surface).padding(12.dp)) {
        Text(titre, color = encre2, style = MaterialTheme.typography.titleSmall)
        // An empty detail draws no second line.
        if (detail.isNotEmpty()) Text(detail, color = tertiaire, style = MaterialTheme.typography.bodySmall)
    }
}
