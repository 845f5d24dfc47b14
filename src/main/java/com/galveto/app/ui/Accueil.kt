/*
 * Builds the home screen of the chat app in Jetpack Compose: a brand strip, a title row with two
 * square buttons, a horizontal rail of people, a scrollable list of conversation cards ordered by
 * most recent message, and a bottom tab bar. Conversations and the previews held in EtatInitial
 * meet through cleApercu, which gives the key used both to look up each preview and to key list
 * items. quandCourt turns a preview's ISO timestamp into the short label on each card. Clicks are
 * never handled here; they go up through surOuverture, surStudio and surOnglet. Tab icons are
 * drawn by picto on a Canvas.
 */
package com.galveto.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galveto.app.R
import com.galveto.app.data.Apercu
import com.galveto.app.data.Conversation
import com.galveto.app.data.EtatInitial
import com.galveto.app.ui.theme.Blanc as blanc
import com.galveto.app.ui.theme.Champ as champ
import com.galveto.app.ui.theme.Encre2 as encre2
import com.galveto.app.ui.theme.IvoireLaiton as ivoireLaiton
import com.galveto.app.ui.theme.Ligne as ligne
import com.galveto.app.ui.theme.Ligne2 as ligne2
import com.galveto.app.ui.theme.Page as page
import com.galveto.app.ui.theme.RayonAvatar as rayonAvatar
import com.galveto.app.ui.theme.RayonCarte as rayonCarte
import com.galveto.app.ui.theme.Surface as surface
import com.galveto.app.ui.theme.teintesDe
import com.galveto.app.ui.theme.Tertiaire as tertiaire
import com.galveto.app.ui.theme.Tertiaire2 as tertiaire2
import com.galveto.app.ui.theme.Texte2 as texte2
import com.galveto.app.ui.theme.Texte3 as texte3
import com.galveto.app.ui.theme.Vert as vert
import com.galveto.app.ui.theme.VertFonce as vertFonce

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Écran d'accueil : marque, en-tête avec boutons recherche et nouveau chat,
 * rail des personnes, liste des conversations triées par dernier message
 * reçu, puis barre d'onglets.
 */
@Composable
fun AccueilKinetik(
    etat: EtatInitial,
    conversations: List<Conversation>,
    surOuverture: (Conversation) -> Unit,
    surStudio: () -> Unit,
    onglet: Onglet,
    surOnglet: (Onglet) -> Unit,
) {
    // Safe-drawing insets keep the brand strip and the tab bar clear of the status bar, navigation
    // bar and display cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .background(page)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Marque()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 22.dp, top = 8.dp, end = 18.dp, bottom = 14.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                "Famille",
                Modifier.weight(1f),
                style = MaterialTheme.typography.displayMedium,
                color = encre2,
            )
            // Décoratif : aucune action.
            BoutonCarreKinetik("⌕", blanc, texte2, borde = true, surClic = {})
            Spacer(Modifier.width(8.dp))
            // The plus button calls the same surStudio callback as the Studio entry at the head of
            // the rail.
            BoutonCarreKinetik("+", vertFonce, ivoireLaiton, surClic = surStudio)
        }

        // The rail gets the full list and keeps only people itself, so callers pass the same list
        // to both the rail and the card list.
        RailAvatars(etat, conversations, surStudio, surOuverture)

        val apercus = etat.apercus
        // The sort reruns only when the conversations list or the apercus map changes. It orders
        // by the preview's dernierId, highest first, and conversations without a preview get -1,
        // so they sink below the rest. For example, previews with ids 12 and 40 plus one
        // conversation with no preview come out as 40, 12, then the one without.
        val triees = remember(conversations, apercus) {
            conversations.sortedByDescending { c -> apercus[cleApercu(c)]?.dernierId ?: -1 }
        }
        // weight(1f) gives the list whatever height is left between the header rows and the tab
        // bar, so only the list scrolls.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Item keys come from cleApercu and must be unique within the list, as LazyColumn
            // requires. Stable keys keep each row's state attached to its conversation when the
            // order changes.
            items(triees, key = { cleApercu(it) }) { c ->
                LigneKinetik(c, etat.apercus[cleApercu(c)]) { surOuverture(c) }
            }
        }
        // Placed after the weighted list, the tab bar stays pinned at the bottom of the screen.
        BarreOnglets(onglet, surOnglet)
    }
}

/** Rail horizontal : une entrée Studio en tête, puis une vignette par
 *  personne qui ouvre sa conversation. */
@Composable
private fun RailAvatars(
    etat: EtatInitial,
    conversations: List<Conversation>,
    surStudio: () -> Unit,
    surOuverture: (Conversation) -> Unit,
) {
    // Only Personne entries appear in the rail; groups and notes are left out.
    val personnes = conversations.filterIsInstance<Conversation.Personne>()
    LazyRow(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The Studio entry always comes first and has no key, so it stays in place while the
        // people after it change.
        item { RailStudio(surStudio) }
        // Keyed by compte.id, so each person's account id must be unique within the rail.
        items(personnes, key = { p -> p.compte.id }) { p ->
            RailAvatar(p, surOuverture)
        }
    }
}

/** Entrée Studio du rail : ouvre le studio. */
@Composable
private fun RailStudio(surStudio: () -> Unit) {
    Column(Modifier.clickable(onClick = surStudio), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(54.dp).clip(RoundedCornerShape(rayonAvatar)).background(vertFonce),
            contentAlignment = Alignment.Center,
        ) { Text("◎", color = ivoireLaiton, style = MaterialTheme.typography.titleLarge) }
        Spacer(Modifier.height(5.dp))
        Text("Studio", style = MaterialTheme.typography.labelMedium, color = texte2)
    }
}

/** Vignette d'une personne : ses initiales, une pastille si elle est en ligne ; ouvre sa conversation. */
@Composable
private fun RailAvatar(personne: Conversation.Personne, surOuverture: (Conversation) -> Unit) {
    // Uses the same teintesDe(titre) call as LigneKinetik, so a person's rail thumbnail and their
    // conversation card get their colours the same way.
    val teinte = teintesDe(personne.titre)
    Column(Modifier.clickable { surOuverture(personne) }, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(54.dp)) {
            // take(1) on an empty title yields an empty string, which leaves the avatar blank
            // rather than failing.
            Box(
                Modifier.fillMaxSize().clip(RoundedCornerShape(rayonAvatar)).background(teinte.fond)
                    .border(1.5.dp, teinte.bord, RoundedCornerShape(rayonAvatar)),
                contentAlignment = Alignment.Center,
            ) { Text(personne.titre.take(1).uppercase(), color = teinte.encre, style = MaterialTheme.typography.titleLarge) }
            // A 14dp box with a 7dp corner radius is a circle. Its 2dp white border sets it apart
            // from the avatar, and bottom-end alignment puts it over the avatar's corner.
            if (personne.enLigne) Box(
                Modifier.align(Alignment.BottomEnd).size(14.dp).clip(RoundedCornerShape(7.dp))
                    .background(vert).border(2.dp, blanc, RoundedCornerShape(7.dp)),
            )
        }
        Spacer(Modifier.height(5.dp))
        Text(personne.titre, style = MaterialTheme.typography.labelMedium, color = texte2, maxLines = 1)
    }
}

/** Carte de conversation : avatar incliné aux teintes dérivées du titre,
 *  titre, heure du dernier message, aperçu et pastille verte des messages
 *  non lus. */
@Composable
internal fun LigneKinetik(conversation: Conversation, apercu: Apercu?, surClic: () -> Unit) {
    val titre = conversation.titre
    // Notes show a pencil and a children's salon shows a balloon. Every other conversation shows
    // the first letter of its title in uppercase.
    val glyphe = when (conversation) {
        is Conversation.Notes -> "✎"
        is Conversation.Groupe -> if (conversation.groupe.estSalonEnfants) "🎈" else titre.take(1).uppercase()
        is Conversation.Personne -> titre.take(1).uppercase()
    }
    // This subtitle is shown only when there is no preview: a member count or family line for
    // groups, presence for people, and a private note for Notes.
    val detailFrappe = when (conversation) {
        is Conversation.Groupe -> if (conversation.groupe.estSalonEnfants) "Les enfants et leurs parents"
        else "${conversation.groupe.nbMembres} participants"
        is Conversation.Personne -> if (conversation.enLigne) "en ligne" else "hors ligne"
        is Conversation.Notes -> "Pour toi seul"
    }
    // Your own messages are prefixed with "Toi : " whatever the conversation type. In groups,
    // other people's messages are prefixed with the author. Otherwise the raw preview is shown.
    // For example, a group message from Léa reads "Léa : À ce soir".
    val texte = if (apercu == null) detailFrappe else when {
        apercu.deMoi -> "Toi : ${apercu.apercu}"
        conversation is Conversation.Groupe -> "${apercu.auteur} : ${apercu.apercu}"
        else -> apercu.apercu
    }
    val teinte = teintesDe(titre)
    // avecNonLus is true only when a preview exists and nonLus is above zero. It switches on the
    // white background, the tinted border and the unread badge together.
    val avecNonLus = apercu != null && apercu.nonLus > 0
    val forme = RoundedCornerShape(rayonCarte)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(forme)
            .background(if (avecNonLus) blanc else surface)
            .border(1.dp, if (avecNonLus) teinte.fond else ligne2, forme)
            .clickable(onClick = surClic)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // rotate comes before clip and background, so the whole avatar, including its border and
        // glyph, is tilted 3 degrees counter-clockwise.
        Box(
            Modifier
                .size(46.dp)
                .rotate(-3f)
                .clip(RoundedCornerShape(rayonAvatar))
                .background(teinte.fond)
                .border(1.5.dp, teinte.bord, RoundedCornerShape(rayonAvatar)),
            contentAlignment = Alignment.Center,
        ) {
            Text(glyphe, color = teinte.encre, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the title take only the width it needs, and shrink
                // with an ellipsis only when space runs out. The weighted spacer that follows
                // takes the leftover width and pushes the time to the end.
                Text(
                    titre,
                    Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.titleSmall,
                    color = encre2,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.weight(1f))
                if (apercu != null) {
                    Spacer(Modifier.width(8.dp))
                    // quandCourt returns an empty string for an unreadable date, which leaves an
                    // empty label. Uppercasing turns "hier" into "HIER" and weekday names into
                    // capitals.
                    Text(
                        quandCourt(apercu.quand).uppercase(),
                        style = MaterialTheme.typography.labelSmall,
                        color = tertiaire2,
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    texte,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = texte3,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (avecNonLus) {
                    Spacer(Modifier.width(10.dp))
                    // The minimum size of 22dp with an 11dp corner radius makes a circle for one
                    // or two digits. Wider counts stretch it into a pill.
                    Box(
                        Modifier
                            .heightIn(min = 22.dp)
                            .widthIn(min = 22.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(vert)
                            .padding(horizontal = 7.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // This runs only when avecNonLus is true, so apercu is present here and n
                        // is at least 1. Counts above 99 are capped, for example 120 shows as 99+.
                        val n = apercu?.nonLus ?: 0
                        Text(
                            if (n > 99) "99+" else n.toString(),
                            style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold),
                            color = blanc,
                        )
                    }
                }
            }
        }
    }
}

/** Signature de la page : logo dans un carré arrondi suivi du nom de
 *  l'application. */
@Composable
private fun Marque() {
    // The start padding of 22dp matches the title row below, so the logo and the title line up on
    // the left.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, top = 14.dp, end = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(champ)
                .padding(3.dp),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null, so screen readers skip the logo. ContentScale.Fit keeps
            // the whole drawable visible inside the 3dp padding.
            Image(
                painter = painterResource(R.drawable.logo_kinetik),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        Spacer(Modifier.width(9.dp))
        Text("KINETIK CHAT", style = MaterialTheme.typography.labelSmall, color = tertiaire)
    }
}

/** Petit bouton carré arrondi de l'en-tête (recherche / nouveau chat). */
@Composable
private fun BoutonCarreKinetik(glyphe: String, fond: Color, couleur: Color, borde: Boolean = false, surClic: () -> Unit) {
    val forme = RoundedCornerShape(14.dp)
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded shape. The border is added only when borde is true.
    Box(
        Modifier
            .size(44.dp)
            .clip(forme)
            .background(fond)
            .then(if (borde) Modifier.border(1.dp, ligne, forme) else Modifier)
            .clickable(onClick = surClic),
        contentAlignment = Alignment.Center,
    ) {
        Text(glyphe, color = couleur, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Bottom tab bar with five fixed tabs in list order. The tab equal to actif is drawn in vertFonce
 * and the others in tertiaire2. A tap only reports the tab through surOnglet; the caller must pass
 * the new actif back for the highlight to move.
 */
@Composable
fun BarreOnglets(actif: Onglet, surOnglet: (Onglet) -> Unit) {
    Column {
        Box(Modifier.fillMaxWidth().height(1.dp).background(ligne2)) // trait haut
        Row(
            Modifier
                .fillMaxWidth()
                .background(surface)
                .padding(top = 10.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                Onglet.Chats to "Chats",
                Onglet.Camera to "Caméra",
                Onglet.Jeux to "Jeux",
                Onglet.Famille to "Famille",
                Onglet.Reglages to "Réglages",
            ).forEach { (o, libelle) ->
                val couleur = if (o == actif) vertFonce else tertiaire2
                Column(
                    Modifier
                        .widthIn(min = 64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { surOnglet(o) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon and its label share the same colour. picto's coordinates assume
                    // this 22dp square canvas.
                    Canvas(Modifier.size(22.dp)) { picto(o, couleur) }
                    Spacer(Modifier.height(5.dp))
                    Text(
                        libelle, color = couleur,
                        style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp, letterSpacing = 0.6.sp),
                    )
                }
            }
        }
    }
}

/** Pictogramme d'onglet dessiné au trait fin dans la couleur donnée. */
fun DrawScope.picto(onglet: Onglet, couleur: Color) {
    // t is both the stroke width and the inset. c is half the width and also serves as the
    // vertical centre, because the canvas is square.
    val t = 2.dp.toPx()
    val c = size.width / 2f
    when (onglet) {
        Onglet.Chats -> {
            // On the 22dp canvas the bubble is an 18 by 14dp rounded rectangle starting 2dp in.
            // The 4dp trimmed from its height leave room for the tail, which runs from (7,16) down
            // to (7,20) and back up to (13,16) in dp.
            drawRoundRect(couleur, Offset(t, t), Size(size.width - 2 * t, size.height - 2 * t - 4.dp.toPx()), CornerRadius(6.dp.toPx()), style = Stroke(t))
            val q = Path().apply {
                moveTo(7.dp.toPx(), size.height - 6.dp.toPx())
                lineTo(7.dp.toPx(), size.height - t)
                lineTo(13.dp.toPx(), size.height - 6.dp.toPx())
            }
            drawPath(q, couleur, style = Stroke(t)) // bout de la bulle
        }
        Onglet.Jeux -> {
            // manette de jeu
            drawRoundRect(couleur, Offset(1.dp.toPx() + t, 1.dp.toPx() + t), Size(size.width - 2 * t - 2.dp.toPx(), size.height - 2 * t - 2.dp.toPx()), CornerRadius(5.dp.toPx()), style = Stroke(t))
            // The three dots run along a diagonal: on the 22dp canvas they sit at (7.5,7.5), at
            // the centre (11,11), and at (14.5,14.5).
            drawCircle(couleur, 1.4.dp.toPx(), Offset(7.5.dp.toPx(), 7.5.dp.toPx()))
            drawCircle(couleur, 1.4.dp.toPx(), Offset(c, c))
            drawCircle(couleur, 1.4.dp.toPx(), Offset(14.5.dp.toPx(), 14.5.dp.toPx()))
        }
        Onglet.Camera -> {
            // The ring's radius of c - t is 9dp on the 22dp canvas. Since the stroke is centred on
            // the radius, the outer edge reaches 10dp and stays inside the 11dp half-width. The
            // filled 4dp dot is the lens.
            drawCircle(couleur, radius = c - t, style = Stroke(t))
            drawCircle(couleur, radius = 4.dp.toPx())
        }
        Onglet.Famille -> {
            // deux silhouettes : têtes en cercles, épaules en arcs
            drawCircle(couleur, 3.5.dp.toPx(), Offset(8.dp.toPx(), 8.dp.toPx()), style = Stroke(t))
            drawCircle(couleur, 3.dp.toPx(), Offset(16.dp.toPx(), 9.dp.toPx()), style = Stroke(t))
            // Arc angles are in degrees, measured clockwise from three o'clock. Starting at 200
            // and 210 degrees, each arc covers only the upper curve of its box, which draws
            // rounded shoulders under each head.
            drawArc(couleur, 200f, 140f, useCenter = false, topLeft = Offset(2.dp.toPx(), 12.dp.toPx()), size = Size(12.dp.toPx(), 10.dp.toPx()), style = Stroke(t))
            drawArc(couleur, 210f, 120f, useCenter = false, topLeft = Offset(12.dp.toPx(), 13.dp.toPx()), size = Size(10.dp.toPx(), 9.dp.toPx()), style = Stroke(t))
        }
        Onglet.Reglages -> {
            // engrenage simple
            drawCircle(couleur, 5.dp.toPx(), style = Stroke(t))
            // The six teeth are spaced every 60 degrees. Each runs from 7dp to 10dp from the
            // centre, outside the 5dp ring. For example, i = 0 draws from (c+7dp, c) to (c+10dp,
            // c), pointing right.
            repeat(6) { i ->
                val a = Math.toRadians(i * 60.0)
                val dx = kotlin.math.cos(a).toFloat()
                val dy = kotlin.math.sin(a).toFloat()
                drawLine(couleur, Offset(c + 7.dp.toPx() * dx, c + 7.dp.toPx() * dy), Offset(c + 10.dp.toPx() * dx, c + 10.dp.toPx() * dy), t, cap = StrokeCap.Round)
            }
        }
    }
}

/** Mention de version centrée, discrète. */
@Composable
fun PiedVersion(texte: String) {
    Text(
        texte,
        Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        style = MaterialTheme.typography.labelSmall,
        color = tertiaire,
        textAlign = TextAlign.Center,
    )
}

/**
 * The prefixes keep a group and an account with the same id from colliding. Notes and Personne
 * both use "p:" with the account id. The same key serves to look up previews in etat.apercus and
 * as the LazyColumn item key.
 */
fun cleApercu(conversation: Conversation): String = when (conversation) {
    is Conversation.Groupe -> "g:${conversation.groupe.id}"
    is Conversation.Personne -> "p:${conversation.compte.id}"
    is Conversation.Notes -> "p:${conversation.compte.id}"
}

/** Date courte d'un aperçu : H:mm le jour même, « hier », jour court de la
 *  semaine, ou JJ/MM au-delà ; chaîne vide si la date est illisible. */
fun quandCourt(iso: String): String = runCatching {
    // The string must carry an offset, as in ISO-8601 with a zone offset. Anything else throws,
    // and runCatching turns the failure into an empty string. The instant is converted to the
    // device zone before its date is taken.
    val date = OffsetDateTime.parse(iso)
        .atZoneSameInstant(ZoneId.systemDefault())
    // Counts calendar days between local dates, not 24-hour spans. A message sent at 23:50 and
    // viewed at 00:10 the next day counts as 1, so it shows as "hier".
    val jours = ChronoUnit.DAYS
        .between(date.toLocalDate(), LocalDate.now())
    when {
        // Zero or fewer days, including timestamps later than today, show the time, such as 9:05,
        // with no leading zero on the hour.
        jours <= 0 -> date.format(DateTimeFormatter.ofPattern("H:mm"))
        jours == 1L -> "hier"
        // Two to six days back shows the French abbreviated weekday. Seven or more falls through
        // to day and month, with no year.
        jours < 7 -> date.format(DateTimeFormatter.ofPattern("EEE", Locale.FRENCH))
        else -> date.format(DateTimeFormatter.ofPattern("dd/MM"))
    }
}.getOrDefault("")
