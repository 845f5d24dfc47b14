/*
 * Builds the settings screen as a single scrollable column of rounded cards: an account header, a
 * family entry for non-child accounts, security actions, an update check and account details,
 * followed by a logout button and the tab bar. EcranReglages keeps small local flags that open the
 * two security dialogs and track whether the recovery question is set. It also asks the server
 * once for the latest app version. The private helpers Titre, Carte, Rangee and Separateur supply
 * the shared look, so each section only passes glyphs, labels, values and optional click handlers.
 */
package com.galveto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galveto.app.BuildConfig
import com.galveto.app.data.Api
import com.galveto.app.data.EtatInitial
import com.galveto.app.data.Resultat
import com.galveto.app.data.VersionAppli
import com.galveto.app.ui.theme.AlerteAction as alerteAction
import com.galveto.app.ui.theme.AlerteBord as alerteBord
import com.galveto.app.ui.theme.Encre2 as encre2
import com.galveto.app.ui.theme.Ligne2 as ligne2
import com.galveto.app.ui.theme.Ligne3 as ligne3
import com.galveto.app.ui.theme.Page as page
import com.galveto.app.ui.theme.Surface as surface
import com.galveto.app.ui.theme.Tertiaire as tertiaire
import com.galveto.app.ui.theme.Tertiaire2 as tertiaire2
import com.galveto.app.ui.theme.VertFonce as vertFonce
import com.galveto.app.ui.theme.VertPale as vertPale
import com.galveto.app.ui.theme.teintesDe

@Composable
fun EcranReglages(
    api: Api,
    etat: EtatInitial,
    onglet: Onglet,
    surOnglet: (Onglet) -> Unit,
    surEnfants: () -> Unit,
    surDeconnexion: () -> Unit
) {
    // The avatar colours are derived from the username, so the same user gets the same tint each
    // time the screen is built.
    val teinte = teintesDe(etat.user.username)
    // These two flags decide whether the matching dialog is composed at all. A dialog closes by
    // setting its flag back to false.
    var question by remember { mutableStateOf(false) }
    var motDePasse by remember { mutableStateOf(false) }
    // « à définir » → « posée » dès l’enregistrement : sans ça, la balise n’est lue
    // qu’à l’ouverture de l’écran.
    var questionPosee by remember { mutableStateOf(etat.questionPosee) }
    // The context is captured here, during composition, because the update row later starts an
    // activity from a click lambda, and the composition local cannot be read there.
    val contexte = LocalContext.current

    // Mise à jour : on demande au serveur s’il y a une version plus récente que
    // celle en cours.
    var version by remember { mutableStateOf<VersionAppli?>(null) }
    // The Unit key makes this run once per entry into composition. If the result is not Ok,
    // version stays null and the update row keeps showing "vérification…".
    androidx.compose.runtime.LaunchedEffect(Unit) {
        val r = api.derniereVersion()
        if (r is Resultat.Ok) version = r.valeur
    }

    // Both callbacks close the dialog, but only the success callback also sets questionPosee.
    // Cancelling therefore leaves the label unchanged.
    if (question) DialogueQuestion(api, { question = false }, { question = false; questionPosee = true })
    // Closing and success are handled the same way, because no state on this screen depends on the
    // password change.
    if (motDePasse) DialogueChangementMotDePasse(api, { motDePasse = false }, { motDePasse = false })

    // Insets padding is applied to the outer column, so both the scrolling content and the tab bar
    // stay clear of system bars and cutouts.
    Column(Modifier.fillMaxSize().background(page).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Text("Réglages", Modifier.padding(start = 22.dp, top = 14.dp, bottom = 12.dp), color = encre2, style = MaterialTheme.typography.displayMedium)

        // weight(1f) gives the scrolling area whatever height remains after the title and tab bar,
        // which keeps the tab bar pinned at the bottom. Scroll comes before padding, so the side
        // padding scrolls along with the content.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Compte
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(surface)
                    .border(1.dp, ligne2, RoundedCornerShape(18.dp)).padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(50.dp).clip(CircleShape).background(teinte.fond).border(1.dp, teinte.bord, CircleShape), contentAlignment = Alignment.Center) {
                    // Shows the first character in upper case, for example "léa" gives "L". An
                    // empty username gives an empty circle.
                    Text(etat.user.username.take(1).uppercase(), color = teinte.encre, style = MaterialTheme.typography.titleLarge)
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(etat.user.username, color = encre2, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(3.dp))
                    // Child status is checked first, so a child account is labelled as a child
                    // even if estAdmin is also true.
                    Text(
                        if (etat.user.estEnfant) "COMPTE ENFANT" else if (etat.estAdmin) "ADMINISTRATEUR DU CERCLE" else "COMPTE PARENT",
                        color = tertiaire, style = MaterialTheme.typography.labelSmall
                    )
                }
                Text("›", color = ligne3, style = MaterialTheme.typography.titleLarge)
            }

            // Famille
            if (!etat.user.estEnfant) {
                Titre("FAMILLE")
                Carte {
                    Rangee(glyphe = "☺", libelle = "Mes enfants", valeur = "inscrire, journal", surClic = surEnfants)
                }
            }

            // Sécurité
            Titre("SÉCURITÉ")
            Carte {
                Rangee(
                    glyphe = "⚿",
                    libelle = "Question de secours",
                    valeur = if (questionPosee) "posée" else "à définir",
                    surClic = { question = true }
                )
                Separateur()
                Rangee(glyphe = "⌁", libelle = "Changer mon mot de passe", surClic = { motDePasse = true })
            }

            // Application
            Titre("APPLICATION")
            Carte {
                // dispo is non-null only when the server says an update exists and its versionCode
                // is strictly greater than the installed one. For example, server 12 against
                // installed 11 qualifies, but 11 against 11 does not.
                val dispo = version?.takeIf { it.disponible && it.versionCode > BuildConfig.VERSION_CODE }
                // The cases are checked in order: no answer yet, server reports nothing, reported
                // but not newer, and newer. The !! is safe because the first branch already
                // handled null.
                val detail = when {
                    version == null -> "vérification…"
                    !version!!.disponible -> "version 0.4.1"
                    dispo == null -> "à jour · 0.4.1"
                    else -> "version ${dispo.versionNom} disponible"
                }
                // When dispo is null, surClic is null too, so Rangee makes the row non-clickable
                // and drops the chevron. The glyph also switches to the download arrow only when
                // an update is offered.
                Rangee(
                    glyphe = if (dispo != null) "↓" else "▣", libelle = "Mise à jour", valeur = detail,
                    surClic = dispo?.let {
                        {
                            // Opens the download address built by the api for this version with
                            // ACTION_VIEW, handing the link to whatever app handles it on the
                            // device.
                            contexte.startActivity(
                                android.content.Intent(
                                    android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse(api.adresseTelechargement(it))
                                )
                            )
                        }
                    }
                )
            }

            // Compte
            Titre("COMPTE")
            Carte {
                // The scheme and trailing slash are stripped so that only the host and path appear
                // as the value.
                Rangee(glyphe = "◉", libelle = "Serveur", valeur = "https://serveur.example/chat/".removePrefix("https://").removeSuffix("/"))
                Separateur()
                // The people count is one less than the size of etat.users. For example, 5 entries
                // display "4 personnes".
                Rangee(glyphe = "☺", libelle = "Conversations", valeur = "${etat.users.size - 1} personnes · ${etat.groups.size} groupes")
            }

            PiedVersion("Kinetik Chat 0.4.1 · serveur perso")

            // Déconnexion
            Box(
                Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(16.dp))
                    .border(1.dp, alerteBord, RoundedCornerShape(16.dp)).clickable(onClick = surDeconnexion),
                contentAlignment = Alignment.Center
            ) { Text("Se déconnecter", color = alerteAction, style = MaterialTheme.typography.labelLarge) }
            Spacer(Modifier.height(8.dp))
        }

        BarreOnglets(onglet, surOnglet)
    }
}

@Composable
private fun Titre(texte: String) {
    // Section headers share the muted colour and small label style. The top padding adds to the
    // column's 12dp spacing.
    Text(texte, Modifier.padding(start = 6.dp, top = 6.dp), color = tertiaire, style = MaterialTheme.typography.labelSmall)
}

@Composable
private fun Carte(contenu: @Composable () -> Unit) {
    // Clipping before the background rounds both the fill and anything drawn by the rows inside,
    // including their click ripple.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(surface)) { contenu() }
}

@Composable
private fun Rangee(glyphe: String, libelle: String, valeur: String? = null, surClic: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().let { if (surClic != null) it.clickable(onClick = surClic) else it }
            .heightIn(min = 44.dp)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(vertPale), contentAlignment = Alignment.Center) {
            Text(glyphe, color = vertFonce, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.width(12.dp))
        Text(libelle, Modifier.weight(1f), color = encre2, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold))
        // maxLines = 1 keeps long values such as the server path from wrapping, while the weighted
        // label takes the remaining width.
        if (valeur != null) Text(valeur, color = tertiaire, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        // The chevron appears exactly when the row is clickable, so its presence signals that the
        // row can be tapped.
        if (surClic != null) {
            Spacer(Modifier.width(8.dp))
            Text("›", color = tertiaire2, style = MaterialTheme.typography.titleLarge)
        }
    }
}

@Composable
private fun Separateur() {
    // A 1dp full-width line in ligne2, placed between rows of the same card.
    Box(Modifier.fillMaxWidth().height(1.dp).background(ligne2))
}
