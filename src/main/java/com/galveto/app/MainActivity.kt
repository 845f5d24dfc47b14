/*
 * Runs the app's entry screens. The activity builds one Api from the application context and hands
 * it to the Compose tree. That tree first asks the server for the initial state, then shows a
 * blank waiting screen, the sign-in form or the main screen. A three-way state held in Application
 * decides which one. EcranConnexion reports a successful sign-in through a callback carrying the
 * initial state, and the main screen's logout callback runs the local sign-out before returning to
 * the form. Sign-in and the forgotten-password flow share one busy guard with sign-up, so only one
 * request runs at a time; Champ draws each labelled field.
 */
package com.galveto.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galveto.app.data.Api
import com.galveto.app.data.EtatInitial
import com.galveto.app.data.Resultat
import com.galveto.app.ui.DialogueOubli
import com.galveto.app.ui.EcranPrincipal
import com.galveto.app.ui.LienOubli
import com.galveto.app.ui.theme.Blanc
import com.galveto.app.ui.theme.Encre2
import com.galveto.app.ui.theme.Laiton
import com.galveto.app.ui.theme.Ligne
import com.galveto.app.ui.theme.RayonBouton
import com.galveto.app.ui.theme.SurfaceAlt
import com.galveto.app.ui.theme.ThemeGalveTo
import com.galveto.app.ui.theme.Tertiaire
import com.galveto.app.ui.theme.Vert
import com.galveto.app.ui.theme.VertClair
import com.galveto.app.ui.theme.VertTresClair
import com.galveto.app.ui.theme.VertTresFonce
import kotlinx.coroutines.launch

/** L'activité de lancement : l'application Compose sur l'accès au serveur. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Api is built on applicationContext rather than on the activity, and each new
        // activity instance builds its own Api, so the composition restarts at Verification.
        val api = Api(applicationContext)
        setContent { ThemeGalveTo { Application(api) } }
    }
}

/** Porte d'entrée Compose : vérifie la session, puis affiche la messagerie
 *  ou l'écran de connexion (identifiant + mot de passe). */
@Composable
private fun Application(api: Api) {
    // Starts at Verification so only the waiting screen shows until the server answers; remember
    // keeps the value across recompositions, not across activity recreation.
    var etat by remember { mutableStateOf<Etat>(Etat.Verification) }
    // Keyed on Unit, the effect runs once when Application enters the composition, and any Echec
    // from etatInitial, whatever its cause, is treated as signed out.
    LaunchedEffect(Unit) {
        etat = when (val r = api.etatInitial()) {
            is Resultat.Ok -> Etat.Connecte(r.valeur)
            is Resultat.Echec -> Etat.Deconnecte
        }
    }

    // Copying etat into a local val lets the smart cast to Etat.Connecte reach e.etat, which a
    // delegated var cannot be given.
    when (val e = etat) {
        Etat.Verification -> EcranAttente()
        // The form's callback already carries the initial state it fetched, so no second
        // etatInitial call is made here.
        Etat.Deconnecte -> EcranConnexion(api) { etat = Etat.Connecte(it) }
        is Etat.Connecte -> EcranPrincipal(api, e.etat) {
            // The local sign-out runs before the state flips, so the form reappears only after
            // api.deconnexionLocale() has returned.
            api.deconnexionLocale()
            etat = Etat.Deconnecte
        }
    }
}

/** Splash brièvement affiché pendant la vérification de session. */
@Composable
private fun EcranAttente() {
    // Only a full-screen background with no content, using the same dark colour as the sign-in
    // form.
    Box(
        Modifier.fillMaxSize().background(VertTresFonce)
    )
}

/** Connexion (identifiant + mot de passe) ou création de compte.
 *  [surConnexion] reçoit l'état initial une fois la connexion établie. */
@Composable
private fun EcranConnexion(api: Api, surConnexion: (EtatInitial) -> Unit) {
    var identifiant by remember { mutableStateOf("") }
    var motDePasse by remember { mutableStateOf("") }
    var erreur by remember { mutableStateOf<String?>(null) }
    // One busy flag shared by sign-in, sign-up and the forgotten-password flow; it disables both
    // buttons and swaps the sign-in label for a spinner.
    var enCours by remember { mutableStateOf(false) }
    // Age confirmation: only the sign-up button checks it and passes it to inscription; sign-in
    // ignores it.
    var quinzeAns by remember { mutableStateOf(false) }
    var oubli by remember { mutableStateOf(false) }
    // Set after a sign-up the server reports as pending; it shows the notice and keeps the sign-up
    // button disabled for as long as this screen stays composed.
    var enAttente by remember { mutableStateOf(false) }
    // Scope tied to this composable, so requests still running are cancelled if the form leaves
    // the composition.
    val portee = rememberCoroutineScope()

    // Lance l'action puis, si elle réussit, charge l'état initial.
    fun tenter(action: suspend () -> Resultat<*>) {
        // The flag is read and set synchronously before launch, so a second tap that lands before
        // recomposition disables the buttons is still ignored.
        if (enCours) return
        enCours = true; erreur = null
        portee.launch {
            when (val identification = action()) {
                is Resultat.Echec -> {
                    // When the action itself fails, etatInitial is not called and the action's own
                    // message is shown.
                    erreur = identification.message
                    enCours = false
                }
                is Resultat.Ok -> {
                    // The action's value is discarded and only its success matters. If this second
                    // call fails, the user stays on the form with that error even though the
                    // action succeeded.
                    when (val r = api.etatInitial()) {
                        is Resultat.Ok -> surConnexion(r.valeur)
                        is Resultat.Echec -> erreur = r.message
                    }
                    // Reset in both branches so the buttons become usable again after an error.
                    enCours = false
                }
            }
        }
    }

    if (oubli) {
        // The first callback only closes the dialog. The second closes it and runs tenter with an
        // action that always succeeds, so the dialog's success path goes straight to loading the
        // initial state as a sign-in would.
        DialogueOubli(
            api,
            { oubli = false },
            { oubli = false; tenter { Resultat.Ok(Unit) } }
        )
    }

    Column(
        Modifier.fillMaxSize().background(VertTresFonce)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(18.dp))
        // Padding before and after clip sets the sizes: the 132 dp ring leaves a 116 dp light disc
        // (132 − 2×8), and the logo gets 80 dp (116 − 2×18).
        Box(
            Modifier.size(132.dp)
                .border(1.dp, Laiton.copy(alpha = 0.45f), CircleShape)
                .padding(8.dp)
                .clip(CircleShape)
                .background(Color(0xFFF7F4ED))
                .padding(18.dp),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.logo_kinetik),
                contentDescription = "Kinetik Chat",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(Modifier.height(26.dp))
        Text(
            "Kinetik Chat",
            color = Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.displayLarge
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "La messagerie de la famille. Rien n'en sort.",
            color = VertClair,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(30.dp))

        // Capped at 420 dp so the fields stop growing on wide screens, while still filling
        // narrower ones.
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            Champ("IDENTIFIANT", identifiant, { identifiant = it }, surFondSombre = true)
            Spacer(Modifier.height(16.dp))
            Champ("MOT DE PASSE", motDePasse, { motDePasse = it }, masque = true, surFondSombre = true)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = quinzeAns, onCheckedChange = { quinzeAns = it },
                    colors = CheckboxDefaults.colors(
                        checkedColor = Laiton, uncheckedColor = VertTresClair,
                        checkmarkColor = VertTresFonce
                    )
                )
                Text(
                    "Pour créer un compte : j'ai 15 ans ou plus",
                    color = VertClair,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Text(
                "Moins de 15 ans ? C'est un parent qui t'inscrit, depuis son compte.",
                color = VertTresClair, style = MaterialTheme.typography.bodySmall
            )
            // Shown only after a pending sign-up and never hidden again while this screen stays
            // composed.
            if (enAttente) {
                Spacer(Modifier.height(16.dp))
                Text(
                    "Compte créé. Il doit être validé par l'administrateur avant la première connexion.",
                    color = Laiton,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Holds the error from whichever flow failed last, or the age reminder; tenter and
            // sign-up clear it when a new request starts.
            erreur?.let {
                Spacer(Modifier.height(14.dp))
                Text(
                    it,
                    color = Color(0xFFF0B49A),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(Modifier.height(24.dp))
            // Needs only a non-blank identifier; an empty password is still sent, and the server's
            // answer decides.
            Button(
                onClick = { tenter { api.connexion(identifiant, motDePasse) } },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !enCours && identifiant.isNotBlank(),
                shape = RoundedCornerShape(RayonBouton),
                colors = ButtonDefaults.buttonColors(
                    containerColor = SurfaceAlt,
                    contentColor = Encre2,
                    disabledContainerColor = SurfaceAlt.copy(alpha = 0.35f),
                    disabledContentColor = VertTresClair
                )
            ) {
                // The spinner also appears during a sign-up or the forgotten-password follow-up,
                // because all three share enCours.
                if (enCours) CircularProgressIndicator(
                    Modifier.height(18.dp), color = Encre2, strokeWidth = 2.dp
                ) else Text(
                    "Se connecter",
                    style = MaterialTheme.typography.labelLarge
                )
            }
            Spacer(Modifier.height(10.dp))
            OutlinedButton(
                onClick = {
                    if (!quinzeAns) {
                        // An unticked box stops sign-up with this message before any request is
                        // made; enCours is not touched.
                        erreur = "Coche « 15 ans ou plus ». En dessous, demande à un parent de t'inscrire."
                        return@OutlinedButton
                    }
                    if (enCours) return@OutlinedButton
                    enCours = true; erreur = null
                    portee.launch {
                        // A successful sign-up never signs the user in: the account only goes into
                        // the pending state when enAttente is true, and otherwise nothing
                        // on screen changes.
                        when (val r = api.inscription(identifiant, motDePasse, quinzeAns)) {
                            is Resultat.Ok -> if (r.valeur.enAttente) enAttente = true
                            is Resultat.Echec -> erreur = r.message
                        }
                        enCours = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !enCours && identifiant.isNotBlank() && !enAttente,
                shape = RoundedCornerShape(RayonBouton),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color.White.copy(alpha = 0.28f)),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color.White,
                    disabledContentColor = VertTresClair
                )
            ) {
                Text(
                    "Créer un compte",
                    style = MaterialTheme.typography.labelLarge
                )
            }
            // Opens the dialog regardless of enCours, but its success path still goes through
            // tenter's busy guard.
            LienOubli { oubli = true }
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Draws a caption above a single-line outlined field whose caption, border and focus colours
 * switch on surFondSombre. With masque, the field uses the password keyboard and hides its input
 * until the trailing icon toggles montre. The caller owns the text through valeur and
 * surChangement.
 */
@Composable
fun Champ(
    libelle: String,
    valeur: String,
    surChangement: (String) -> Unit,
    masque: Boolean = false,
    surFondSombre: Boolean = false,
) {
    // The toggle is local to each field and starts hidden; it has an effect only when masque is
    // true.
    var montre by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
        Text(
            libelle,
            color = if (surFondSombre) VertTresClair else Tertiaire,
            style = MaterialTheme.typography.labelSmall
        )
        val forme = RoundedCornerShape(RayonBouton)
        // With masque false, null is passed for trailingIcon, so the field has no icon slot at
        // all.
        OutlinedTextField(
            value = valeur, onValueChange = surChangement,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge,
            trailingIcon = if (masque) {
                {
                    // The icon shows what a tap will do: VisibilityOff while the text is shown,
                    // Visibility while it is masked.
                    IconButton(onClick = { montre = !montre }) {
                        if (montre)
                            Icon(Icons.Default.VisibilityOff,
                                "Masquer")
                        else
                            Icon(Icons.Default.Visibility,
                                "Afficher")
                    }
                }
            } else null,
            visualTransformation = if (masque && !montre)
                PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (masque) KeyboardType.Password else KeyboardType.Text
            ),
            singleLine = true,
            shape = forme,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Encre2, unfocusedTextColor = Encre2,
                focusedContainerColor = Blanc, unfocusedContainerColor = Blanc,
                cursorColor = Vert,
                focusedBorderColor = if (surFondSombre) Laiton else Vert,
                unfocusedBorderColor = if (surFondSombre) Color.Transparent else Ligne
            )
        )
    }
}
