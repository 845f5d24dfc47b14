package com.galveto.app.data

import android.content.Context
import coil.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Adresse du serveur : le réglage « galveto.racine » s'il est donné, sinon le serveur de la famille. */
private val RACINE: String get() = System.getProperty("galveto.racine") ?: "https://serveur.example/chat/"
private const val COOKIE_SESSION = "private_chat_session"

/**
 * Couche d'accès au serveur : un cookiejar conserve le jeton de session,
 * les appels bloquants sont exécutés hors du fil principal, et les erreurs
 * réseau sont converties en résultats exploitables par l'interface.
 */
class Api(contexte: Context) {

    private val bocal = BocalPersistant(contexte.applicationContext)

    private val client = OkHttpClient.Builder()
        .cookieJar(bocal)
        .pingInterval(java.time.Duration.ofSeconds(25))
        .build()

    private val json = Json { ignoreUnknownKeys = true }
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Se connecter avec un identifiant et un mot de passe. */
    suspend fun connexion(identifiant: String, motDePasse: String): Resultat<Utilisateur> =
        poster("api/login", json.encodeToString(Identifiants(identifiant, motDePasse)), Utilisateur.serializer())

    /** Créer un compte. */
    suspend fun inscription(
        identifiant: String,
        motDePasse: String,
        quinzeAnsOuPlus: Boolean,
    ): Resultat<Utilisateur> =
        poster(
            "api/register",
            json.encodeToString(Inscription(identifiant, motDePasse, quinzeAnsOuPlus)),
            Utilisateur.serializer(),
        )

    /** Récupérer l'état initial du compte connecté. */
    suspend fun etatInitial(): Resultat<EtatInitial> = obtenir("api/me", EtatInitial.serializer())

    /** Oublier la session locale. */
    fun deconnexionLocale() = bocal.vider()

    /** Cookie de session à injecter dans la vue web, ou null sans session. */
    fun cookiePourVueWeb(): String? = bocal.jetonSession()?.let { "$COOKIE_SESSION=$it" }

    /** Adresse publique d'une page du site. */
    fun adressePage(chemin: String): String = "$RACINE${chemin}"

    /** Lister les messages d'une conversation. */
    suspend fun messages(conversation: Conversation): Resultat<List<Message>> {
        val chemin = when (conversation) {
            is Conversation.Personne -> "api/messages?recipient_id=${conversation.compte.id}"
            is Conversation.Notes -> "api/messages?recipient_id=${conversation.compte.id}"
            is Conversation.Groupe -> "api/messages?group_id=${conversation.groupe.id}"
        }
        return obtenir(chemin, ListSerializer(Message.serializer()))
    }

    /** Envoyer un texte dans une conversation. */
    suspend fun envoyer(conversation: Conversation, texte: String): Resultat<Message> {
        val corps = when (conversation) {
            is Conversation.Personne -> NouveauMessage(texte, recipient_id = conversation.compte.id)
            is Conversation.Notes -> NouveauMessage(texte, recipient_id = conversation.compte.id)
            is Conversation.Groupe -> NouveauMessage(texte, group_id = conversation.groupe.id)
        }
        return poster("api/messages", json.encodeToString(corps), Message.serializer())
    }

    /**
     * Envoyer un fichier dans une conversation.
     */
    suspend fun televerser(
        conversation: Conversation,
        nom: String,
        mime: String,
        contenu: ByteArray,
    ): Resultat<Message> = withContext(Dispatchers.IO) {
        val corps = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", nom, contenu.toRequestBody(mime.toMediaType()))
        when (conversation) {
            is Conversation.Personne -> corps.addFormDataPart("recipient_id", conversation.compte.id.toString())
            is Conversation.Notes -> corps.addFormDataPart("recipient_id", conversation.compte.id.toString())
            is Conversation.Groupe -> corps.addFormDataPart("group_id", conversation.groupe.id.toString())
        }
        executer(
            Request.Builder().url("${RACINE}api/upload").post(corps.build()).build(),
            Message.serializer(),
        )
    }

    /** Téléchargeur d'images partageant le cookiejar de session. */
    fun chargeurImages(contexte: Context): ImageLoader =
        ImageLoader.Builder(contexte).okHttpClient(client).build()

    /** Adresse publique d'un fichier servi par le site. */
    fun adresseFichier(chemin: String): String = "${RACINE.trimEnd('/')}$chemin"

    /** Marquer une conversation comme lue jusqu'au message donné. */
    suspend fun marquerLu(conversation: Conversation, messageId: Int): Resultat<SimpleOk> {
        val corps = when (conversation) {
            is Conversation.Groupe -> Lue(group_id = conversation.groupe.id, message_id = messageId)
            is Conversation.Personne -> Lue(recipient_id = conversation.compte.id, message_id = messageId)
            is Conversation.Notes -> Lue(recipient_id = conversation.compte.id, message_id = messageId)
        }
        return poster("api/lectures", json.encodeToString(corps), SimpleOk.serializer())
    }

    /** Supprimer un de ses messages. */
    suspend fun supprimerMessage(messageId: Int): Resultat<Message> =
        withContext(Dispatchers.IO) {
            executer(
                Request.Builder()
                    .url("${RACINE}api/messages/$messageId")
                    .delete()
                    .build(),
                Message.serializer(),
            )
        }

    /** Lister les parties. */
    suspend fun parties(): Resultat<ListeParties> =
        obtenir("api/jeux", ListeParties.serializer())

    /** Créer une partie du jeu indiqué. */
    suspend fun creerPartie(jeu: String, seul: Boolean = false): Resultat<Partie> =
        poster("api/jeux", "{\"jeu\":\"$jeu\",\"seul\":$seul}", Partie.serializer())

    /** Supprimer une partie. */
    suspend fun supprimerPartie(partieId: Int): Resultat<SimpleOk> = withContext(Dispatchers.IO) {
        executer(
            Request.Builder()
                .url("${RACINE}api/jeux/$partieId")
                .delete()
                .build(),
            SimpleOk.serializer(),
        )
    }

    suspend fun rejoindrePartie(partieId: Int): Resultat<Partie> =
        poster("api/jeux/$partieId/rejoindre", "{}", Partie.serializer())

    suspend fun quitterPartie(partieId: Int): Resultat<Partie> =
        poster("api/jeux/$partieId/quitter", "{}", Partie.serializer())

    suspend fun jouerColonne(partieId: Int, colonne: Int): Resultat<Partie> =
        poster("api/jeux/$partieId/coup", "{\"colonne\":$colonne}", Partie.serializer())

    suspend fun jouerDirection(partieId: Int, dl: Int, dc: Int): Resultat<Partie> =
        poster("api/jeux/$partieId/coup", "{\"direction\":[$dl,$dc]}", Partie.serializer())

    suspend fun commencerPartie(partieId: Int): Resultat<Partie> =
        poster("api/jeux/$partieId/commencer", "{}", Partie.serializer())

    suspend fun choisirMot(partieId: Int, mot: String): Resultat<Partie> =
        poster("api/jeux/$partieId/coup", json.encodeToString(CoupMot(mot)), Partie.serializer())

    suspend fun envoyerTrait(partieId: Int, points: List<List<Int>>): Resultat<SimpleOk> =
        poster("api/jeux/$partieId/coup", json.encodeToString(CoupTrait(points)), SimpleOk.serializer())

    suspend fun proposerMot(partieId: Int, proposition: String): Resultat<Partie> =
        poster(
            "api/jeux/$partieId/coup",
            json.encodeToString(CoupProposition(proposition)),
            Partie.serializer(),
        )

    /** Demander au serveur la dernière version publiée de l'application. */
    suspend fun derniereVersion(): Resultat<VersionAppli> =
        obtenir("api/version", VersionAppli.serializer())

    /** L'adresse de téléchargement d'une version. */
    fun adresseTelechargement(version: VersionAppli): String =
        "${RACINE.trimEnd('/')}${version.url}"

    /** Les questions secrètes proposées par le serveur. */
    suspend fun questionsProposees(): Resultat<Questions> =
        obtenir("api/questions", Questions.serializer())

    /** Poser sa question et sa réponse secrètes. */
    suspend fun definirQuestion(question: String, reponse: String): Resultat<SimpleOk> =
        withContext(Dispatchers.IO) {
            executer(
                Request.Builder()
                    .url("${RACINE}api/me/question")
                    .put(json.encodeToString(QuestionEtReponse(question, reponse)).toRequestBody(jsonType))
                    .build(),
                SimpleOk.serializer(),
            )
        }

    /** Changer de mot de passe. */
    suspend fun changerMotDePasse(ancien: String, nouveau: String): Resultat<SimpleOk> =
        withContext(Dispatchers.IO) {
            executer(
                Request.Builder()
                    .url("${RACINE}api/me/password")
                    .put(json.encodeToString(Changement(ancien, nouveau)).toRequestBody(jsonType))
                    .build(),
                SimpleOk.serializer(),
            )
        }

    /** Étape 1 du changement de mot de passe oublié : retrouver la question du compte. */
    suspend fun questionDuCompte(identifiant: String): Resultat<QuestionSeule> =
        poster("api/mot-de-passe/question", json.encodeToString(NomParent(identifiant)), QuestionSeule.serializer())

    /** Étape 2 : réinitialiser avec la réponse. */
    suspend fun reinitialiser(
        identifiant: String,
        reponse: String,
        nouveau: String,
    ): Resultat<Utilisateur> =
        poster(
            "api/mot-de-passe/reinitialiser",
            json.encodeToString(DemandeReinitialisation(identifiant, reponse, nouveau)),
            Utilisateur.serializer(),
        )

    /** Lister les enfants de ce parent. */
    suspend fun enfants(): Resultat<List<Enfant>> =
        obtenir("api/children", ListSerializer(Enfant.serializer()))

    /** Créer un compte enfant sous ce parent. */
    suspend fun inscrireEnfant(identifiant: String, motDePasse: String): Resultat<Enfant> =
        poster("api/children", json.encodeToString(Identifiants(identifiant, motDePasse)), Enfant.serializer())

    /** Associer un autre parent à un compte enfant. */
    suspend fun ajouterParent(enfantId: Int, identifiant: String): Resultat<Enfant> =
        poster("api/children/$enfantId/guardians", json.encodeToString(NomParent(identifiant)), Enfant.serializer())

    /** Changer le mot de passe d'un compte enfant. */
    suspend fun motDePasseEnfant(enfantId: Int, motDePasse: String): Resultat<SimpleOk> =
        withContext(Dispatchers.IO) {
            executer(
                Request.Builder()
                    .url("${RACINE}api/children/$enfantId/password")
                    .put(json.encodeToString(MotDePasse(motDePasse)).toRequestBody(jsonType))
                    .build(),
                SimpleOk.serializer(),
            )
        }

    /** Le journal d'activité d'un enfant. */
    suspend fun journal(enfantId: Int): Resultat<JournalEnfant> =
        obtenir("api/children/$enfantId/journal", JournalEnfant.serializer())

    // ----- Temps réel (WebSocket) -----

    /**
     * Flux des trames temps réel reçues par WebSocket. Les trames illisibles
     * sont ignorées ; le flux se ferme quand la connexion échoue ou se ferme,
     * et la connexion est annulée quand plus personne n'écoute.
     */
    fun tempsReel(): Flow<TrameTempsReel> = callbackFlow {
        val url = RACINE.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "ws"
        val ecouteur = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { json.decodeFromString(TrameTempsReel.serializer(), text) }
                    .getOrNull()
                    ?.let { trySend(it) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                close(t)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                close()
            }
        }
        val websocket = client.newWebSocket(Request.Builder().url(url).build(), ecouteur)
        awaitClose { websocket.cancel() }
    }

    /** Exécuter un GET et décoder la réponse. */
    private suspend fun <T> obtenir(chemin: String, serialiseur: KSerializer<T>): Resultat<T> =
        withContext(Dispatchers.IO) {
            executer(
                Request.Builder().url("$RACINE$chemin").get().build(),
                serialiseur,
            )
        }

    /** Exécuter un POST JSON et décoder la réponse. */
    private suspend fun <T> poster(
        chemin: String,
        corps: String,
        serialiseur: KSerializer<T>,
    ): Resultat<T> = withContext(Dispatchers.IO) {
        executer(
            Request.Builder().url("$RACINE$chemin").post(corps.toRequestBody(jsonType)).build(),
            serialiseur,
        )
    }

    /** Exécuter une requête et convertir la réponse ou l'erreur réseau en résultat. */
    private fun <T> executer(requete: Request, serialiseur: KSerializer<T>): Resultat<T> =
        try {
            client.newCall(requete).execute().use { reponse ->
                val texte = reponse.body?.string().orEmpty()
                if (reponse.isSuccessful) {
                    Resultat.Ok(json.decodeFromString(serialiseur, texte))
                } else {
                    val detail = runCatching {
                        json.decodeFromString(ErreurApi.serializer(), texte).detail
                    }.getOrNull()
                    Resultat.Echec(detail ?: "Erreur ${reponse.code}")
                }
            }
        } catch (e: java.io.IOException) {
            Resultat.Echec("Serveur injoignable")
        } catch (erreur: Exception) {
            Resultat.Echec("Reponse du serveur incomprise (${erreur.javaClass.simpleName})")
        }
}
