/*
 * Compose screens for the games area: a room list that creates, joins or closes shared games
 * through Api, a table view for each shared game kind (four in a row, multiplayer snake, drawing),
 * and a solo Snake that never calls the server. EcranJeux holds the error line and a coroutine
 * scope, and it picks the view from the open Partie's jeu string. Each child gets a launcher
 * lambda that runs its suspend calls on that scope, and it reports failures back through
 * surErreur. Shared tables only draw the Partie they are given; new state comes back from the
 * caller. Solo Snake keeps an immutable EtatSnake that nouveauSnake creates, avancer moves on
 * every timer tick and tourner turns on every pad press.
 */
package com.galveto.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.StrokeCap
import com.galveto.app.Champ
import kotlinx.coroutines.delay
import kotlin.random.Random
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galveto.app.ui.theme.Encre2 as encre2
import com.galveto.app.ui.theme.Laiton as laiton
import com.galveto.app.ui.theme.Ligne as ligne
import com.galveto.app.ui.theme.Page as page
import com.galveto.app.ui.theme.Surface as surface
import com.galveto.app.ui.theme.Tertiaire as tertiaire
import com.galveto.app.ui.theme.Texte3 as texte3
import com.galveto.app.ui.theme.Vert as vert
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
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
import com.galveto.app.data.Api
import com.galveto.app.data.Partie
import com.galveto.app.data.Resultat
import com.galveto.app.ui.theme.AlerteAction as alerteAction
import com.galveto.app.ui.theme.Champ as champ
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.font.FontFamily
import com.galveto.app.ui.theme.Blanc
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

// Text roles for the drawing game
val DessinGras = TextStyle(color = encre2, fontSize = 18.sp, fontWeight = FontWeight.Bold)

/**
 * Used for each line of the guess list below the drawing board.
 */
val DessinCourant = TextStyle(color = encre2, fontSize = 15.sp)

/**
 * Used for the score line at the top of the drawing table.
 */
val DessinDiscret = TextStyle(color = texte3, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

// Pirate game palette, taken from the theme colours
val PirateVert = vert
/**
 * Each Pirate value holds the same colour as the theme entry it is assigned from.
 */
val PirateOrange = laiton
val PirateTexte = encre2
val PirateDoux = texte3
val PirateEteint = tertiaire
val PirateSurface = surface
val PirateFilet = ligne
val PirateFond = page

// Text roles shared by the game screens

private val TitreJeu = TextStyle(color = encre2, fontSize = 28.sp, fontWeight = FontWeight.Bold)

/**
 * Most used style on these screens; other sizes and colours are made from it with copy.
 */
private val Gras = TextStyle(color = encre2, fontSize = 18.sp, fontWeight = FontWeight.Bold)

private val Courant = TextStyle(color = encre2, fontSize = 15.sp)

private val Discret = TextStyle(color = texte3, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

/**
 * Colour for the player at place 0 and for '1' cells on the four-in-a-row board.
 */
private val JetonUn = vert

/**
 * Colour for any player whose place is not 0, and for '2' cells.
 */
private val JetonDeux = laiton

/**
 * Snake colours, picked by index modulo the list size, so a seventh entry (index 6) reuses the
 * first colour.
 */
private val COULEURS_SERPENTS = listOf(vert, laiton, Color(0xFF5B93AC), Color(0xFFC46B6B), Color(0xFF7C74A8), Color(0xFFB9975B))

// Game screen: the header with the back button and title, the error line, and
// the game view chosen by the open game, or the room list when no game is open.
@Composable
fun EcranJeux(api: Api, monId: Int, partieOuverte: Partie?, parties: List<Partie>, essais: List<String>, snake: Boolean, surSnake: (Boolean) -> Unit, surParties: (List<Partie>) -> Unit, surOuverture: (Partie?) -> Unit, surTraitLocal: (List<List<Int?>>) -> Unit, surRetour: () -> Unit) {
    // Scope tied to this composable: coroutines launched by the children's callbacks are cancelled
    // when EcranJeux leaves the composition.
    val portee = rememberCoroutineScope()
    // Kept here, not in the children, so a message stays visible when the view switches between
    // the room list and a table; each action clears it before it launches.
    var erreur by remember { mutableStateOf<String?>(null) }

    // Runs once each time the screen enters the composition; any result other than Resultat.Ok
    // leaves the caller's list unchanged.
    LaunchedEffect(Unit) {
        (api.parties() as? Resultat.Ok)?.let { surParties(it.valeur.parties) }
    }

    // The solo Snake takes over the whole screen, header included; its back arrow sets the flag
    // back to false. The fetch above is already launched at this point.
    if (snake) { EcranSnake { surSnake(false) }; return }
    Box(Modifier.fillMaxSize().background(page)) {
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 18.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // With a game open, the arrow only closes it and returns to the room list; from
                // the room list it leaves the screen.
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(champ).clickable { if (partieOuverte != null) surOuverture(null) else surRetour() },
                    contentAlignment = Alignment.Center,
                ) { Text("←", style = Gras) }
                Spacer(Modifier.width(14.dp))
                // Any jeu value other than "dessin" or "serpent" is titled Puissance 4, the same
                // fallback that renders Table below.
                Text(if (partieOuverte == null) "Jeux" else when (partieOuverte.jeu) {
                    "dessin" -> "Le dessin"
                    "serpent" -> "Serpent"
                    else -> "Puissance 4"
                }, style = TitreJeu)
            }
            // Shown between the header and the content, in the alert colour.
            erreur?.let { message -> Text(message, Modifier.padding(bottom = 10.dp), style = Courant.copy(color = alerteAction)) }

            // Every child gets the same launcher, so all of their suspend work runs on portee.
            if (partieOuverte == null)
                Salle(api, monId, parties, surParties, surSnake, {
                    erreur = it
                }, surOuverture) { bloc -> portee.launch { bloc() } }
            else if (partieOuverte.jeu == "dessin")
                TableDessin(api, monId, partieOuverte, essais, {
                    erreur = it
                }, surTraitLocal) { bloc -> portee.launch { bloc() } }
            else if (partieOuverte.jeu == "serpent")
                TableSerpent(api, monId, partieOuverte, {
                    erreur = it
                }, surOuverture) { bloc -> portee.launch { bloc() } }
            else
                Table(api, monId, partieOuverte, {
                    erreur = it
                }, surOuverture) { bloc -> portee.launch { bloc() } }
        }
    }
}

/**
 * Room list: four creation buttons, then a card for each game that is not finished. Scrolls as one
 * column.
 */
@Composable
private fun Salle(
    api: Api,
    monId: Int,
    parties: List<Partie>,
    surParties: (List<Partie>) -> Unit,
    surSnake: (Boolean) -> Unit,
    surErreur: (String?) -> Unit,
    surOuverture: (Partie) -> Unit,
    portee: (suspend () -> Unit) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {

        // Clears the previous error before the request, so an old message does not stay up during
        // the call.
        BoutonJeu("Nouvelle partie de Puissance 4", "À deux, chacun son tour") {
            surErreur(null)
            // The created game is opened; a refusal shows the server's message.
            portee { creerTablePuissance4(api, surOuverture, surErreur) }
        }

        // Solo Snake needs no request; it only raises the flag that EcranJeux reads.
        BoutonJeu("Snake", "Tout seul, au doigt · vitesses et niveaux") {
            surErreur(null)
            surSnake(true)
        }

        BoutonJeu("Serpent — avec les copains", "Ils reçoivent l'invitation") {
            surErreur(null)
            portee { creerTableSerpent(api, surOuverture, surErreur) }
        }

        BoutonJeu("Le jeu du dessin", "Un dessine, les autres devinent") {
            surErreur(null)
            portee { creerPartieDessin(api, surOuverture, surErreur) }
        }

        // Only "finie" is hidden; "attente", "en_cours" and any other statut stay listed.
        val enCours = parties.filter { it.statut != "finie" }
        if (enCours.isEmpty()) {
            Text(
                "Personne ne joue pour l'instant. Ouvre une partie, et attends qu'un copain s'assoie en face.",
                modifier = Modifier.padding(top = 6.dp),
                style = Discret,
            )
        } else {
            Text("Les parties", modifier = Modifier.padding(top = 10.dp), style = Gras)
        }

        for (partie in enCours) {
            val jySuis = partie.joueurs.any { it.id == monId }
            // Two players A and B give "A contre B"; an empty player list gives a blank string,
            // which the title turns into "Table vide".
            val noms = partie.joueurs.joinToString(" contre ") { it.username }
            val nomDuJeu = when (partie.jeu) {
                "serpent" -> "Serpent"
                "dessin" -> "Le dessin"
                else -> "Puissance 4"
            }
            // Title is players plus game name; the game name uses the same fallback to Puissance 4
            // as the header.
            CarteJeu(
                titre = (if (noms.isBlank()) "Table vide" else noms) + " · " + nomDuJeu,
                detail = when {
                    partie.statut == "attente" && jySuis -> "en attente d'un adversaire"
                    partie.statut == "attente" -> "il reste une place"
                    jySuis -> "à toi de jouer, ou presque"
                    else -> "partie en cours"
                },
                action = when {
                    // A seated player always sees "Reprendre", even at a waiting table; others see
                    // "Rejoindre" only while a seat is open, otherwise "Regarder".
                    jySuis -> "Reprendre"
                    partie.statut == "attente" -> "Rejoindre"
                    else -> "Regarder"
                },
                // Seul l'hôte ferme la partie
                surFermeture = if (partie.createurId == monId) {
                    { portee { supprimerPartieLocale(api, partie, surErreur, surParties, parties) } }
                } else null,
            ) {
                // jySuis is passed on so the helper can choose between joining the table and only
                // opening it.
                surErreur(null)
                portee { rejoindreOuOuvrir(jySuis, surOuverture, partie, api, surErreur) }
            }
        }
    }
}

// ------------------------------------------------------------------
//  La table : les joueurs, l'annonce, le plateau et le bouton
@Composable
private fun Table(
    api: Api, monId: Int, partie: Partie,
    surErreur: (String?) -> Unit, surOuverture: (Partie?) -> Unit,
    portee: (suspend () -> Unit) -> Unit,
) {
    // Null for a spectator, which makes monTour false and keeps the board locked.
    val moi = partie.joueurs.firstOrNull { it.id == monId }
    // First listed player who is not me; for a spectator this is simply the first player.
    val adversaire = partie.joueurs.firstOrNull { it.id != monId }
    val monTour = moi != null && partie.etat.tour == moi.place && partie.statut == "en_cours"

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // les deux joueurs, celui qui a la main marqué comme actif
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Token colour follows the seat: place 0 uses JetonUn and any other place uses
            // JetonDeux, the same pairing as the '1'/'2' cells.
            if (moi != null) Joueur(moi.username, if (moi.place == 0) JetonUn else JetonDeux, monTour)
            Spacer(Modifier.weight(1f))
            // The opponent is shown active whenever the game runs and it is not my turn.
            if (adversaire != null) Joueur(adversaire.username, if (adversaire.place == 0) JetonUn else JetonDeux,
                !monTour && partie.statut == "en_cours")
        }

        // le sujet du moment
        val annonce = when {
            // Finished cases come before monTour, so the outcome replaces the turn line; a
            // finished game with no gagnantId is a draw.
            partie.statut == "attente" -> "On attend un adversaire…"
            partie.statut == "finie" && partie.gagnantId == null -> "Match nul !"
            partie.statut == "finie" && partie.gagnantId == monId -> "Tu as gagné !"
            partie.statut == "finie" -> "${adversaire?.username ?: "L'autre"} a gagné"
            monTour -> "À toi de jouer"
            else -> "Au tour de ${adversaire?.username ?: "l'autre"}"
        }
        // Green on my turn and on any finished game, loss included; grey while waiting or during
        // the opponent's turn.
        Text(
            annonce, modifier = Modifier.fillMaxWidth(),
            style = Gras.copy(color = if (monTour || partie.statut == "finie") vert else texte3),
            textAlign = TextAlign.Center,
        )

        // le plateau
        Plateau(
            grille = partie.etat.grille ?: ".".repeat(42),
            alignement = partie.etat.alignement,
            jouable = monTour,
            surColonne = { c -> colonneJouee(surErreur, portee, api, partie, c) },
        )

        // la suite
        if (partie.statut == "finie") {
            // Rejouer creates a fresh table through the same call as the room list's creation
            // button; it does not reset this one.
            BoutonJeu("Rejouer", "Une nouvelle partie, tout de suite") {
                boutonRejouer(portee, api, surOuverture, surErreur)
            }
        } else {
            // Hands the table and surOuverture to quitterTable, which decides what the view shows
            // next.
            BoutonJeu("Quitter la partie", "Tu laisses la place") {
                boutonQuitter(portee, api, partie, surOuverture)
            }
        }
    }
}

// Clears the previous error, then launches the move for the chosen column.
private fun colonneJouee(surErreur: (String?) -> Unit, portee: (suspend () -> Unit) -> Unit, api: Api, partie: Partie, colonne: Int) {
    // Cleared first so that an earlier refusal does not stay on screen while the new move is
    // pending.
    surErreur(null)
    // A refusal reports the server's message; the new board arrives with the game's update.
    portee { jouerColonne(api, partie, colonne, surErreur) }
}

/**
 * Launches creation of a new four-in-a-row table from the end-of-game button.
 */
private fun boutonRejouer(portee: (suspend () -> Unit) -> Unit, api: Api, surOuverture: (Partie) -> Unit, surErreur: (String?) -> Unit) {
    // surOuverture runs only when the new table is created; otherwise only surErreur gets called.
    portee { creerTablePuissance4(api, surOuverture, surErreur) }
}

/**
 * Launches leaving this table; surOuverture accepts null, so quitterTable may close the view.
 */
private fun boutonQuitter(portee: (suspend () -> Unit) -> Unit, api: Api, partie: Partie, surOuverture: (Partie?) -> Unit) {
    portee { quitterTable(api, partie, surOuverture) }
}

/**
 * The active player gets a larger dot (26 dp against 20 dp) and a bold name; the other gets a grey
 * regular name.
 */
@Composable
private fun Joueur(nom: String, couleur: Color, actif: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(if (actif) 26.dp else 20.dp).clip(CircleShape).background(couleur))
        Spacer(Modifier.width(8.dp))
        Text(nom, style = if (actif) Gras else Courant.copy(color = texte3))
    }
}

// Puissance 4 : 42 cases : '1', '2' ou '.'
@Composable
private fun Plateau(grille: String, alignement: List<List<Int>>?, jouable: Boolean, surColonne: (Int) -> Unit) {
    // Cases (ligne, colonne) de l'alignement gagnant, mises en évidence
    val gagnantes = alignement?.map { it[0] to it[1] }?.toSet() ?: emptySet()
    // The 7:6 aspect ratio matches 7 columns by 6 rows, so the cells come out roughly round.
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
        // A whole column is one tap target; only the column index goes to surColonne, and the
        // landing row comes from the next board.
        Row(Modifier.fillMaxSize()) {
            for (col in 0..6) {
                // The tag "colonne 0" to "colonne 6" lets UI tests tap a given column.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clip(RoundedCornerShape(12.dp))
                        .testTag("colonne $col")
                        .clickable(enabled = jouable) { surColonne(col) },
                    verticalArrangement = Arrangement.SpaceEvenly,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    for (lig in 0..5) {
                        // Row-major index: row 2, column 3 reads character 2*7+3 = 17. A short
                        // string reads as empty cells instead of failing.
                        val c = grille.getOrNull(lig * 7 + col) ?: '.'
                        // Cells of the winning line get a dark ring on top of their token colour.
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

/**
 * Overload without Api: a scrolling page with a header and two action cards built from
 * CarteAction.
 */
@Composable
fun EcranJeux(
    surQuitter: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        EnTete("JEUX 4 JOUEURS", "Le salon accueille jusqu'a 4 personnes. Tu joues toujours sur ton telephone.")
        CarteAction(
            titre = "Morpion",
            detail = "Le premier qui arrive a aligner 3 jetons a gagne.",
            surClic = { surQuitter() }
        )
        CarteAction(
            titre = "Bataille navale",
            detail = "Prevois une grande grille. Les propositions de flotte s'affichent ici.",
            surClic = {}
        )
    }
}

/**
 * Overload for a board given as one string per column: each column shows its mark, its 1-based
 * label and a "Jouer" button that passes the column index to surColonne.
 */
@Composable
private fun Plateau(
    plateau: List<String>,
    surColonne: (Int) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        List(plateau.size) { index: Int ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White.copy(alpha = 0.05f))
                    .padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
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
                Text(
                    text = when (index) {
                        // Index 0 is labelled "Colonne 1"; labels are 1-based while surColonne
                        // receives the 0-based index.
                        0 -> "Colonne 1"
                        1 -> "Colonne 2"
                        else -> "Colonne ${index + 1}"
                    },
                    color = encre2,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(8.dp))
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

/**
 * Public entry point that draws the same card as the private BoutonJeu.
 */
@Composable
fun CarteAction(
    titre: String,
    detail: String,
    surClic: () -> Unit
) {
    BoutonJeu(titre, detail, surClic)
}

/**
 * Full-width green card whose whole surface is the tap target; title above, detail below.
 */
@Composable
private fun BoutonJeu(
    titre: String,
    detail: String,
    surClic: () -> Unit
) {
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

/** Carte de jeu cliquable : titre + infos + action, avec bouton de fermeture optionnel. */
@Composable
private fun CarteJeu(
    titre: String,
    detail: String,
    action: String,
    surFermeture: (() -> Unit)? = null,
    surClic: () -> Unit
) {
    // One shape for both clip and border so the outline follows the clipped corners.
    val forme = RoundedCornerShape(20.dp)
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
        // Takes the remaining width so the action label and the close box stay at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = titre, style = Gras.copy(fontSize = 17.sp))
            Text(text = detail, style = Discret)
        }
        Text(
            text  = action,
            style = Courant.copy(color = laiton, fontWeight = FontWeight.Bold)
        )
        // The ✕ box has its own clickable, so a tap on it calls surFermeture and not the card's
        // surClic.
        if (surFermeture != null) {
            Spacer(modifier = Modifier.width(10.dp))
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

// Direction pad: lays out four arrow buttons and reports each press as a direction pair.
@Composable
private fun Manette(actif: Boolean, surDirection: (Int, Int) -> Unit) {
    // Directions are (row step, column step) with rows growing downward, so up is (-1, 0) and
    // right is (0, 1), the same convention as EtatSnake.direction and the grid drawings.
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Fleche("↑", actif) { surDirection(-1, 0) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Fleche("←", actif) { surDirection(0, -1) }
            Fleche("↓", actif) { surDirection(1, 0) }
            Fleche("→", actif) { surDirection(0, 1) }
        }
    }
}

// Clickable rounded square with a centred glyph; dimmed and disabled when not active.
@Composable
private fun Fleche(glyphe: String, actif: Boolean, surClic: () -> Unit) {
    // When inactive the click is disabled and the colours are dimmed, so presses cannot reach
    // surDirection.
    Box(
        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(18.dp))
            .background(if (actif) champ else surface).clickable(enabled = actif, onClick = surClic),
        contentAlignment = Alignment.Center
    ) {
        Text(
            glyphe,
            style = Gras.copy(color = if (actif) encre2 else tertiaire, fontSize = 26.sp)
        )
    }
}

/**
 * Multiplayer snake table: scores, status line, the grid from the server state, then a start
 * button, a replay button or the pad depending on statut.
 */
@Composable
fun TableSerpent(
    api: Api,
    monId: Int,
    partie: Partie,
    surErreur: (String) -> Unit,
    surOuverture: (Partie) -> Unit,
    portee: (suspend () -> Unit) -> Unit,
) {
    // Null for a spectator; the player's snake is found by seat place, not by id.
    val moi = partie.joueurs.find { it.id == monId }
    // Null when the player is absent or the serpents list has no entry at that place.
    val monSerpent = moi?.let { partie.etat.serpents.getOrNull(it.place) }
    val enCours = partie.statut == "en_cours"

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // les scores, un par joueur
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // One entry per seated player; a missing snake shows 0 points and a dead one greys the
            // name.
            partie.joueurs.forEach { joueur ->
                val s = partie.etat.serpents.getOrNull(joueur.place)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(14.dp).clip(CircleShape)
                            .background(COULEURS_SERPENTS[joueur.place % COULEURS_SERPENTS.size])
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "${joueur.username} ${s?.points ?: 0}",
                        style = Courant.copy(color = if (s != null && !s.vivant) tertiaire else encre2),
                    )
                }
            }
        }

        // Finished outcomes come before the death line; a dead player keeps seeing the death line
        // while the others play on.
        val annonce = when {
            partie.statut == "attente" -> "On attend les copains…"
            partie.statut == "finie" && partie.gagnantId == monId -> "Tu as gagné !"
            partie.statut == "finie" && partie.gagnantId == null -> "Personne ne gagne !"
            partie.statut == "finie" ->
                "${partie.joueurs.find { it.id == partie.gagnantId }?.username ?: "L'autre"} a gagné"
            monSerpent != null && !monSerpent.vivant -> "Tu es mort… regarde la fin !"
            else -> "Attrape les pommes, évite tout le monde"
        }
        // Green while the round runs, laiton while waiting or finished.
        Text(annonce, style = Gras.copy(color = if (enCours) vert else laiton))

        Grille(partie)

        // "attente" offers Commencer, "finie" creates a new table, and any other statut shows the
        // pad.
        when (partie.statut) {
            "attente" -> BoutonJeu("Commencer", "Dès que vous êtes au moins deux") {
                portee { commencerSerpent(api, partie, surErreur) }
            }
            "finie" -> BoutonJeu("Rejouer", "Une nouvelle manche") {
                portee {
                    creerTableSerpent(api, surOuverture, surErreur)
                }
            }
            else -> {
                // la manette ne répond que si on est encore en vie
                Manette(actif = monSerpent?.vivant == true) { dl, dc ->
                    portee {
                        // dl and dc are row and column steps from the controller; a refusal only
                        // shows a fixed message and drops the move.
                        jouerDirectionSerpent(api, partie, dl, dc) { surErreur("Le serpent se perd…") }
                    }
                }
            }
        }
    }
}

/** Grille du serpent : aire de jeu carrée, pommes en laiton,
 *  un carré arrondi par case de serpent, atténué quand le serpent est mort. */
@Composable
private fun Grille(partie: Partie) {
    // A grid without cote is drawn as 21 cells per side.
    val cote = partie.etat.cote ?: 21
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(18.dp))
            .background(surface)
            .border(1.dp, ligne, RoundedCornerShape(18.dp))
            .padding(4.dp),
    ) {
        // The padding is applied before the Canvas, so size is the inner area. Example: a 420 px
        // square gives 20 px cells at cote 21.
        val c = size.minDimension / cote
        // Points are [ligne, colonne], so x comes from p[1] and y from p[0]; entries without
        // exactly two numbers are skipped.
        partie.etat.pommes.forEach { p ->
            if (p.size == 2) {
                // Pomme centrée dans sa case (ligne, colonne)
                drawCircle(laiton, c * 0.34f, Offset((p[1] + 0.5f) * c, (p[0] + 0.5f) * c))
            }
        }
        // Colour follows the position in serpents, while the score row looks snakes up by
        // joueur.place.
        partie.etat.serpents.forEachIndexed { i, serp ->
            val base = COULEURS_SERPENTS[i % COULEURS_SERPENTS.size]
            // A dead snake stays on the board at 28% opacity.
            val col = if (serp.vivant) base else base.copy(alpha = 0.28f)
            // La tête (indice 0) occupe presque toute la case, le corps est plus resserré
            serp.corps.forEachIndexed { j, p ->
                if (p.size != 2) return@forEachIndexed
                // Example with 20 px cells: the head is inset 0.8 px per side (18.4 px square),
                // and each body cell 2.4 px (15.2 px square).
                val inset = if (j == 0) c * 0.04f else c * 0.12f
                val topLeft = Offset(p[1] * c + inset, p[0] * c + inset)
                this.drawRoundRect(col, topLeft, Size(c - 2 * inset, c - 2 * inset), CornerRadius(c * 0.3f, c * 0.3f))
            }
        }
    }
}

/** En-tête d'une page de jeux : un titre et une ligne d'explication. */
@Composable
private fun EnTete(titre: String, texte: String) {
    // Title in the big game style, explanation line in the muted style.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(titre, style = TitreJeu)
        Text(texte, style = Discret)
    }
}

// ------------------------------------------------------------------
//  Le dessin : le dessinateur choisit un mot et dessine, les autres devinent

@Composable
private fun TableDessin(
    api: Api,
    monId: Int,
    partie: Partie,
    essais: List<String>,
    surErreur: (String?) -> Unit,
    surTraitLocal: (List<List<Int?>>) -> Unit,
    portee: (suspend () -> Unit) -> Unit,
) {
    // Round state from the server: drawer id, chosen word, candidate words, finished strokes and
    // the revealed word.
    val etat = partie.etat
    // Only the drawer picks the word and draws; everyone else guesses.
    val jeDessine = etat.dessinateurId == monId
    // Fallback name when the drawer id matches no listed player.
    val dessinateur = partie.joueurs.find { it.id == etat.dessinateurId }?.username ?: "quelqu'un"
    // Guess text kept only on this screen and emptied as soon as it is sent.
    var proposition by remember { mutableStateOf("") }
    // le trait en cours, en millièmes de la largeur du tableau
    var enCours by remember { mutableStateOf<List<List<Int>>>(emptyList()) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Example: "A 3 · B 1", one name and score per player.
        Text(partie.joueurs.joinToString(" · ") { "${it.username} ${it.points}" }, style = DessinDiscret)
        // Order matters: waiting and finished states win over the drawer checks, and a drawer with
        // no word yet is offered the candidates.
        when {
            partie.statut == "attente" -> {
                Text("On attend les copains…", style = DessinGras)
                BoutonJeu("Commencer", "Dès que vous êtes au moins deux") {
                    surErreur(null)
                    portee { commencerSerpent(api, partie, surErreur) }
                }
            }
            partie.statut == "finie" -> Text("Partie terminée", style = DessinGras)
            // A null word means the drawer has not chosen yet; each candidate in etat.mots becomes
            // a button.
            jeDessine && etat.mot == null -> {
                Text("Choisis le mot à faire deviner", style = DessinGras)
                etat.mots.forEach { mot ->
                    BoutonJeu(mot, "Tu le dessines, ils devinent") {
                        surErreur(null)
                        // Only a failure is handled here; the chosen word appears once partie
                        // carries etat.mot.
                        portee { (api.choisirMot(partie.id, mot) as? Resultat.Echec)?.let { surErreur(it.message) } }
                    }
                }
            }
            // The drawer sees the word in plain text; guessers only see it after motRevele is set.
            jeDessine -> Text("Dessine : ${etat.mot}", style = DessinGras)
            else -> Text(
                etat.motRevele?.let { "C'était : $it" } ?: "$dessinateur dessine… devine !",
                style = DessinGras,
            )
        }
        // Drawing is allowed only for the drawer, once a word is chosen, while the game runs.
        val dessine = jeDessine && etat.mot != null && partie.statut == "en_cours"
        // pointerInput is keyed on dessine, so the gesture handler restarts and turns drawing on
        // or off when that flag changes.
        Canvas(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(Blanc)
                .border(1.dp, ligne, RoundedCornerShape(18.dp))
                .testTag("tableau")
                .pointerInput(dessine) {
                    if (!dessine) return@pointerInput
                    // Both axes are divided by the width, so points are thousandths of the width;
                    // the square board keeps y in the same range. Example: 800 px wide, touch at
                    // (200, 400) gives [250, 500].
                    fun point(o: Offset) = listOf((o.x * 1000 / size.width).toInt(), (o.y * 1000 / size.width).toInt())
                    // Drag start opens a new stroke, each move appends a point, and drag end
                    // empties the local stroke and hands it on.
                    detectDragGestures(
                        onDragStart = { enCours = listOf(point(it)) },
                        onDrag = { change, _ -> enCours = enCours + listOf(point(change.position)) },
                        onDragEnd = {
                            val trait = enCours
                            enCours = emptyList()
                            // Shown at once on this screen, then sent to the others.
                            surTraitLocal(trait)
                            portee { (api.envoyerTrait(partie.id, trait) as? Resultat.Echec)?.let { surErreur(it.message) } }
                        },
                    )
                },
        ) {
            // Scale is the inverse of point(). The in-progress stroke is drawn last, over the
            // server strokes. A stroke with one point draws nothing, since zipWithNext yields no
            // pairs.
            val echelle = size.width / 1000f
            (etat.traits + listOf(enCours)).forEach { trait ->
                trait.zipWithNext().forEach { (a, b) ->
                    if (a.size == 2 && b.size == 2) drawLine(
                        encre2, Offset(a[0] * echelle, a[1] * echelle), Offset(b[0] * echelle, b[1] * echelle),
                        strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round,
                    )
                }
            }
        }
        // The guess field shows for every non-drawer while the game runs.
        if (!jeDessine && partie.statut == "en_cours") {
            Champ("TA PROPOSITION", proposition, { proposition = it })
            BoutonJeu("Proposer", "Le premier qui trouve gagne la manche") {
                // Blank guesses are ignored; the field is emptied before the request, so a refused
                // guess is not put back.
                val texte = proposition.trim()
                if (texte.isEmpty()) return@BoutonJeu
                proposition = ""
                surErreur(null)
                portee { (api.proposerMot(partie.id, texte) as? Resultat.Echec)?.let { surErreur(it.message) } }
            }
        }
        // Guesses are listed in the order the caller gives them.
        essais.forEach { Text(it, style = DessinCourant) }
    }
}

// ------------------------------------------------------------------
//  Snake en solo : vitesses et niveaux, rien ne passe par le serveur

/** Côté de l'aire du snake, en cases. */
internal const val COTE_SNAKE = 15

/** Les vitesses proposées : libellé et délai entre deux pas, en millisecondes. */
private val VITESSES = listOf("Lent" to 260L, "Normal" to 180L, "Rapide" to 110L)

/** Murs du niveau : aucun au niveau 1, une barre au 2, deux barres au 3. */
internal fun mursDuNiveau(niveau: Int): Set<Pair<Int, Int>> = buildSet {
    // Level 2 adds a bar across the middle row, columns 4 to 10: seven cells.
    if (niveau >= 2) for (c in 4..10) add(7 to c)
    // Level 3 keeps that bar and adds columns 3 and 11 on rows 3 to 11, skipping row 7: 16 more
    // cells, 23 in all. Levels above 3 get the same walls.
    if (niveau >= 3) for (l in 3..11) if (l != 7) { add(l to 3); add(l to 11) }
}

/** Une case libre au hasard pour la pomme. */
private fun pommeLibre(corps: List<Pair<Int, Int>>, murs: Set<Pair<Int, Int>>, hasard: Random): Pair<Int, Int> {
    // All 225 cells minus body and walls; nextInt throws on zero, so at least one free cell must
    // remain.
    val libres = (0 until COTE_SNAKE).flatMap { l -> (0 until COTE_SNAKE).map { c -> l to c } }
        .filter { it !in corps && it !in murs }
    return libres[hasard.nextInt(libres.size)]
}

/**
 * The snake starts as three cells on row 1, head at column 3, moving right; no level puts a wall
 * on row 1.
 */
internal fun nouveauSnake(niveau: Int, hasard: Random = Random.Default): EtatSnake {
    val corps = listOf(1 to 3, 1 to 2, 1 to 1)
    val murs = mursDuNiveau(niveau)
    return EtatSnake(corps, 0 to 1, pommeLibre(corps, murs, hasard), murs)
}

/** Un pas : le serpent meurt contre le bord, un mur ou lui-même ; il grandit en mangeant. */
internal fun EtatSnake.avancer(hasard: Random = Random.Default): EtatSnake {
    // A dead state comes back unchanged, so timer ticks after death do nothing.
    if (!vivant) return this
    val tete = corps.first().let { (l, c) -> l + direction.first to c + direction.second }
    val mange = tete == pomme
    // Unless it eats, the tail is dropped before the collision test, so the head may move into the
    // cell the tail is leaving; when it eats, the tail stays and counts as an obstacle.
    val reste = if (mange) corps else corps.dropLast(1)
    // Example: head at (1, 14) moving (0, 1) reaches column 15, which is out of range, so the
    // snake dies where it stands.
    if (tete.first !in 0 until COTE_SNAKE || tete.second !in 0 until COTE_SNAKE || tete in murs || tete in reste) {
        return copy(vivant = false)
    }
    val nouveau = listOf(tete) + reste
    // Eating keeps the tail (length +1), draws a new apple off the new body and walls, and adds
    // one point.
    return if (mange) copy(corps = nouveau, pomme = pommeLibre(nouveau, murs, hasard), points = points + 1)
    else copy(corps = nouveau)
}

/** Change de direction, sauf demi-tour sur soi-même. */
internal fun EtatSnake.tourner(dl: Int, dc: Int): EtatSnake =
    if (dl == -direction.first && dc == -direction.second) this else copy(direction = dl to dc)

@Composable
private fun EcranSnake(surFermeture: () -> Unit) {
    // Selected level; changing it builds a new state right away.
    var niveau by remember { mutableStateOf(1) }
    // Starts on the middle speed, "Normal" with 180 ms between steps.
    var vitesse by remember { mutableStateOf(VITESSES[1]) }
    // The board exists before the first start, so the snake and apple are visible while stopped.
    var etat by remember { mutableStateOf(nouveauSnake(1)) }
    // The timer below runs only while this is true.
    var enCours by remember { mutableStateOf(false) }

    // Keyed on running, speed and alive: a speed change restarts the loop with the new delay, and
    // death or a stop ends it.
    LaunchedEffect(enCours, vitesse, etat.vivant) {
        while (enCours && etat.vivant) {
            delay(vitesse.second)
            // Each tick replaces the whole state, which redraws the canvas and the score.
            etat = etat.avancer()
        }
    }

    Column(
        Modifier.fillMaxSize().background(page).windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(champ).clickable(onClick = surFermeture),
                contentAlignment = Alignment.Center,
            ) { Text("←", style = Gras) }
            Spacer(Modifier.width(14.dp))
            Text("Snake", Modifier.weight(1f), style = TitreJeu)
            // Score from the current state, reset to a new state's points on a restart or level
            // change.
            Text("${etat.points} pts", style = Gras)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selected chip is green; choosing another one changes the delay at once, even
            // mid-game.
            VITESSES.forEach { v ->
                Text(
                    v.first,
                    Modifier.clip(RoundedCornerShape(12.dp)).background(if (v == vitesse) vert else champ)
                        .clickable { vitesse = v }.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = Courant.copy(color = if (v == vitesse) Blanc else encre2),
                )
            }
        }
        // Picking a level stops the game and builds a new board for it, which discards the current
        // score.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (1..3).forEach { n ->
                Text(
                    "Niveau $n",
                    Modifier.clip(RoundedCornerShape(12.dp)).background(if (n == niveau) vert else champ)
                        .clickable { niveau = n; enCours = false; etat = nouveauSnake(n) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    style = Courant.copy(color = if (n == niveau) Blanc else encre2),
                )
            }
        }
        Canvas(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(18.dp)).background(surface)
                .border(1.dp, ligne, RoundedCornerShape(18.dp)),
        ) {
            // Cell size from the smaller side over 15 cells; walls are drawn first, then the
            // apple, then the body on top.
            val c = size.minDimension / COTE_SNAKE
            fun case(p: Pair<Int, Int>, couleur: Color) =
                drawRect(couleur, Offset(p.second * c, p.first * c), Size(c, c))
            etat.murs.forEach { case(it, encre2) }
            case(etat.pomme, laiton)
            // The body turns the muted colour once the snake dies.
            etat.corps.forEach { case(it, if (etat.vivant) vert else tertiaire) }
        }
        // Shown under the board after death, with the final score.
        if (!etat.vivant) Text("Perdu ! ${etat.points} pts", style = Gras.copy(color = alerteAction))
        // Presses only turn the snake while running and alive; the new direction takes effect on
        // the next tick.
        Manette(actif = enCours && etat.vivant) { dl, dc -> etat = etat.tourner(dl, dc) }
        // The start button shows before the first start, after a level change and after death.
        if (!enCours || !etat.vivant) {
            BoutonJeu(if (etat.vivant) "Commencer" else "Rejouer", "${vitesse.first} · niveau $niveau") {
                // A new board is built only after death; otherwise the game starts from the state
                // already shown.
                if (!etat.vivant) etat = nouveauSnake(niveau)
                enCours = true
            }
        }
    }
}
