// Stand-in for the Kinetik Chat server (JSON over HTTP, session cookie, WebSocket frames), which
// can't be had here: a small working replacement kept in memory, written from the app's calls in
// data/Api.kt and the wire keys of its data classes, started from stubs/donnees.json. Its games
// are a plain stand-in (a game's server is not rebuilt): it keeps each game, seats players,
// starts it and applies moves simply.
package com.galveto.stubs

import com.galveto.app.data.Apercu
import com.galveto.app.data.DetailEvenement
import com.galveto.app.data.Enfant
import com.galveto.app.data.EtatInitial
import com.galveto.app.data.EtatPartie
import com.galveto.app.data.EvenementJournal
import com.galveto.app.data.Groupe
import com.galveto.app.data.JoueurPartie
import com.galveto.app.data.JournalEnfant
import com.galveto.app.data.ListeParties
import com.galveto.app.data.Message
import com.galveto.app.data.MessageJournal
import com.galveto.app.data.Partie
import com.galveto.app.data.Questions
import com.galveto.app.data.SerpentJoueur
import com.galveto.app.data.TrameTempsReel
import com.galveto.app.data.Utilisateur
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.text.Normalizer
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID

class ServeurChat(donnees: File = File("stubs/donnees.json")) : Dispatcher() {

    class Compte(
        val id: Int, var username: String, var password: String,
        val enfant: Boolean = false, var enAttente: Boolean = false, val admin: Boolean = false,
        var question: String? = null, var reponse: String? = null,
        val parents: MutableList<Int> = mutableListOf(),
    )

    private class Fichier(val nom: String, val mime: String, val contenu: ByteArray)
    private class Refus(val code: Int, message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var serveur = MockWebServer().also { it.dispatcher = this }

    val comptes = mutableListOf<Compte>()
    private val groupes = mutableListOf<Pair<Groupe, MutableSet<Int>>>()
    val messages = mutableListOf<Message>()
    private val lectures = mutableMapOf<Pair<Int, String>, Int>()
    private val fichiers = mutableMapOf<Int, Fichier>()
    private val sessions = mutableMapOf<String, Int>()
    private val evenements = mutableListOf<Pair<Int, EvenementJournal>>()
    private val sockets = mutableListOf<Pair<WebSocket, Int>>()
    val parties = mutableListOf<Partie>()
    private val questions: List<String>
    private val version: JsonObject
    private val mots: List<String>
    private var prochainId = 100

    /** Adresses demandées, dans l'ordre (« GET /chat/api/me »). */
    val demandes = mutableListOf<String>()
    /** Nombre de connexions temps réel ouvertes depuis le départ. */
    var connexionsTempsReel = 0
        private set

    init {
        val d = json.parseToJsonElement(donnees.readText()).jsonObject
        d.getValue("comptes").jsonArray.forEach { c ->
            val o = c.jsonObject
            comptes += Compte(
                o.int("id")!!, o.texte("username")!!, o.texte("password")!!,
                enfant = o.bool("enfant"), enAttente = o.bool("en_attente"), admin = o.bool("admin"),
                question = o.texte("question"), reponse = o.texte("reponse"),
                parents = o["parents"]?.jsonArray?.map { it.jsonPrimitive.int }.orEmpty().toMutableList(),
            )
        }
        d.getValue("groupes").jsonArray.forEach { g ->
            val o = g.jsonObject
            val membres = o.getValue("membres").jsonArray.map { it.jsonPrimitive.int }.toMutableSet()
            groupes += Groupe(o.int("id")!!, o.texte("name")!!, o.int("created_by") ?: 0, membres.size, o.texte("kind") ?: "normal") to membres
        }
        questions = d.getValue("questions").jsonArray.map { it.jsonPrimitive.content }
        version = d.getValue("version").jsonObject
        mots = d.getValue("mots").jsonArray.map { it.jsonPrimitive.content }
    }

    /** Démarre le serveur et rend la racine à donner à l'application (« galveto.racine »). */
    fun demarrer(): String {
        // Un port choisi d'avance, que MockWebServer rend réutilisable : le serveur peut repartir dessus après une coupure.
        serveur.start(java.net.ServerSocket(0).use { it.localPort })
        return serveur.url("/chat/").toString()
    }

    fun arreter() = serveur.shutdown()

    /**
     * Coupe le réseau : le serveur s'arrête en fermant toutes ses connexions (temps réel comprises),
     * puis repart aussitôt sur le même port avec les mêmes données.
     */
    fun couperTempsReel() {
        val port = serveur.port
        serveur.shutdown()
        serveur = MockWebServer().also { it.dispatcher = this; it.start(port) }
    }

    fun compte(nom: String) = synchronized(this) { comptes.first { it.username == nom } }

    /** Ouvre une session pour [nom] sans passer par la connexion ; rend le jeton du cookie. */
    fun jeton(nom: String): String = synchronized(this) {
        UUID.randomUUID().toString().also { sessions[it] = compte(nom).id }
    }

    // ----- HTTP -----

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl!!
        val chemin = url.encodedPath.removePrefix("/chat/")
        demandes += "${request.method} /chat/$chemin"
        val moi = request.getHeader("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$COOKIE=") }?.removePrefix("$COOKIE=")?.let { sessions[it] }
            ?.let { id -> comptes.find { it.id == id } }
        try {
            router(request, request.method!!, chemin.split("/"), moi)
        } catch (refus: Refus) {
            erreur(refus.code, refus.message!!)
        }
    }

    private fun router(r: RecordedRequest, methode: String, p: List<String>, moiOuNull: Compte?): MockResponse {
        val corps by lazy { r.body.readUtf8().let { if (it.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(it).jsonObject } }
        val route = "$methode " + if (p.first() == "api") p.take(2).joinToString("/") else p.first()
        when (route) {
            "POST api/login" -> return connexion(r, corps)
            "POST api/register" -> return inscription(corps)
            "GET api/questions" -> return ok(json.encodeToString(Questions.serializer(), Questions(questions)))
            "GET api/version" -> return ok(version.toString())
            "POST api/mot-de-passe" -> return motDePasseOublie(p.getOrNull(2), corps)
        }
        val moi = moiOuNull ?: throw Refus(401, "Session expirée, reconnecte-toi")
        return when (route) {
            "GET ws" -> tempsReel(moi)
            "GET studio" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><h1>Studio</h1><p>${r.requestUrl!!.encodedQuery.orEmpty()}</p></body></html>")
            "GET fichiers" -> fichiers[p[1].toInt()]?.let {
                MockResponse().setHeader("Content-Type", it.mime).setBody(Buffer().write(it.contenu))
            } ?: throw Refus(404, "Fichier introuvable")
            "GET api/me" -> if (p.size == 2) ok(etatInitial(moi)) else throw Refus(404, "Inconnu")
            "PUT api/me" -> reglage(moi, p[2], corps)
            "GET api/messages" -> ok(json.encodeToString(ListSerializer(Message.serializer()), conversation(moi, r)))
            "POST api/messages" -> ok(json.encodeToString(Message.serializer(), poster(moi, corps.int("recipient_id"), corps.int("group_id"), corps.texte("body"), null)))
            "DELETE api/messages" -> supprimer(moi, p[2].toInt())
            "POST api/lectures" -> {
                lectures[moi.id to cle(corps.int("recipient_id"), corps.int("group_id"))] = corps.int("message_id")!!
                ok("{\"ok\":true}")
            }
            "POST api/upload" -> televerser(moi, r)
            "GET api/children", "POST api/children", "PUT api/children" -> famille(moi, methode, p, corps)
            "GET api/jeux", "POST api/jeux", "DELETE api/jeux" -> jeux(moi, methode, p, corps)
            else -> throw Refus(404, "Inconnu : $route")
        }
    }

    private fun connexion(r: RecordedRequest, corps: JsonObject): MockResponse {
        val c = comptes.find { it.username == corps.texte("username") && it.password == corps.texte("password") }
            ?: throw Refus(401, "Identifiant ou mot de passe incorrect")
        if (c.enAttente) throw Refus(403, "Ton compte attend la validation de l'administrateur")
        if (c.enfant) journaliser(c.id, "connexion", DetailEvenement(ip = "127.0.0.1", appareil = r.getHeader("User-Agent")))
        return session(c)
    }

    private fun session(c: Compte): MockResponse {
        val jeton = UUID.randomUUID().toString()
        sessions[jeton] = c.id
        return ok(json.encodeToString(Utilisateur.serializer(), utilisateur(c)))
            .addHeader("Set-Cookie", "$COOKIE=$jeton; Path=/; HttpOnly")
    }

    private fun inscription(corps: JsonObject): MockResponse {
        val nom = corps.texte("username")?.trim().orEmpty()
        if (corps["age_ok"]?.jsonPrimitive?.booleanOrNull != true) throw Refus(400, "Il faut avoir 15 ans ou plus")
        if (nom.isEmpty() || corps.texte("password").isNullOrEmpty()) throw Refus(400, "Identifiant et mot de passe requis")
        if (comptes.any { it.username == nom }) throw Refus(409, "Cet identifiant est déjà pris")
        val c = Compte(prochain(), nom, corps.texte("password")!!, enAttente = true)
        comptes += c
        return ok(json.encodeToString(Utilisateur.serializer(), utilisateur(c)))
    }

    private fun motDePasseOublie(etape: String?, corps: JsonObject): MockResponse {
        val c = comptes.find { it.username == corps.texte("username") }
        val question = c?.question ?: throw Refus(404, "Aucune question de secours pour ce compte")
        if (etape == "question") return ok(buildJsonObject { put("question", question) }.toString())
        if (normaliser(corps.texte("reponse").orEmpty()) != normaliser(c.reponse.orEmpty())) throw Refus(403, "Ce n'est pas la bonne réponse")
        c.password = corps.texte("nouveau_mot_de_passe") ?: throw Refus(400, "Nouveau mot de passe requis")
        return session(c)
    }

    private fun reglage(moi: Compte, quoi: String, corps: JsonObject): MockResponse {
        when (quoi) {
            "question" -> {
                val q = corps.texte("question")
                if (q !in questions || corps.texte("reponse").isNullOrBlank()) throw Refus(400, "Question ou réponse invalide")
                moi.question = q; moi.reponse = corps.texte("reponse")
            }
            "password" -> {
                if (corps.texte("ancien") != moi.password) throw Refus(403, "Mot de passe actuel incorrect")
                moi.password = corps.texte("nouveau") ?: throw Refus(400, "Nouveau mot de passe requis")
            }
            else -> throw Refus(404, "Inconnu")
        }
        return ok("{\"ok\":true}")
    }

    // ----- Messages -----

    private fun mesGroupes(moi: Compte) = groupes.filter { moi.id in it.second }.map { it.first }

    private fun cle(destinataire: Int?, groupe: Int?) = if (groupe != null) "g:$groupe" else "p:$destinataire"

    /** La clé d'aperçu d'un message vu par [moi], ou null s'il ne le voit pas. */
    private fun cleDe(m: Message, moi: Compte): String? = when {
        m.groupeId != null -> if (groupes.any { it.first.id == m.groupeId && moi.id in it.second }) "g:${m.groupeId}" else null
        m.expediteurId == moi.id -> "p:${m.destinataireId}"
        m.destinataireId == moi.id -> "p:${m.expediteurId}"
        else -> null
    }

    private fun etatInitial(moi: Compte): String {
        val apercus = messages.groupBy { cleDe(it, moi) }.filterKeys { it != null }.map { (k, liste) ->
            val dernier = liste.last()
            val lu = lectures[moi.id to k!!] ?: 0
            k to Apercu(
                dernier.id, apercuTexte(dernier), dernier.expediteur, dernier.expediteurId == moi.id, dernier.creeLe,
                liste.count { it.expediteurId != moi.id && it.id > lu && !it.deleted },
            )
        }.toMap()
        val etat = EtatInitial(
            utilisateur(moi), moi.admin, comptes.filter { !it.enAttente }.map { utilisateur(it) }, mesGroupes(moi),
            sockets.map { it.second }.distinct(), moi.question != null, apercus,
        )
        return json.encodeToString(EtatInitial.serializer(), etat)
    }

    private fun conversation(moi: Compte, r: RecordedRequest): List<Message> {
        val url = r.requestUrl!!
        val groupe = url.queryParameter("group_id")?.toInt()
        val destinataire = url.queryParameter("recipient_id")?.toInt()
        if (groupe != null && mesGroupes(moi).none { it.id == groupe }) throw Refus(403, "Tu n'es pas dans ce groupe")
        val cle = cle(destinataire, groupe)
        return messages.filter { cleDe(it, moi) == cle }
    }

    private fun poster(moi: Compte, destinataire: Int?, groupe: Int?, texte: String?, fichier: Pair<Int, Fichier>?): Message {
        val nomGroupe = groupe?.let { g -> mesGroupes(moi).find { it.id == g }?.name ?: throw Refus(403, "Tu n'es pas dans ce groupe") }
        if (groupe == null && comptes.none { it.id == destinataire }) throw Refus(404, "Destinataire inconnu")
        if (texte.isNullOrBlank() && fichier == null) throw Refus(400, "Message vide")
        val m = Message(
            prochain(), moi.id, moi.username, if (groupe == null) destinataire else null, groupe, nomGroupe, texte,
            fichier?.let { "/fichiers/${it.first}/${it.second.nom}" }, fichier?.second?.nom, fichier?.second?.mime, maintenant(),
        )
        messages += m
        diffuser("message", m)
        return m
    }

    private fun supprimer(moi: Compte, id: Int): MockResponse {
        val i = messages.indexOfFirst { it.id == id }
        if (i < 0) throw Refus(404, "Message introuvable")
        if (messages[i].expediteurId != moi.id) throw Refus(403, "Tu ne peux supprimer que tes messages")
        val m = messages[i].copy(body = null, fichierUrl = null, fichierNom = null, fichierMime = null, deleted = true)
        messages[i] = m
        diffuser("delete", m)
        return ok(json.encodeToString(Message.serializer(), m))
    }

    private fun televerser(moi: Compte, r: RecordedRequest): MockResponse {
        val frontiere = r.getHeader("Content-Type")!!.substringAfter("boundary=")
        var fichier: Fichier? = null
        val champs = mutableMapOf<String, String>()
        MultipartReader(r.body, frontiere).use { lecteur ->
            while (true) {
                val partie = lecteur.nextPart() ?: break
                val disposition = partie.headers["Content-Disposition"].orEmpty()
                val nom = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val nomFichier = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (nomFichier != null) {
                    fichier = Fichier(nomFichier, partie.headers["Content-Type"] ?: "application/octet-stream", partie.body.readByteArray())
                } else if (nom != null) {
                    champs[nom] = partie.body.readUtf8()
                }
            }
        }
        val f = fichier ?: throw Refus(400, "Aucun fichier")
        val id = prochain()
        fichiers[id] = f
        val m = poster(moi, champs["recipient_id"]?.toInt(), champs["group_id"]?.toInt(), null, id to f)
        return ok(json.encodeToString(Message.serializer(), m))
    }

    // ----- Famille -----

    private fun famille(moi: Compte, methode: String, p: List<String>, corps: JsonObject): MockResponse {
        if (moi.enfant) throw Refus(403, "Réservé aux parents")
        if (p.size == 2) {
            if (methode == "GET") return ok(json.encodeToString(ListSerializer(Enfant.serializer()), comptes.filter { moi.id in it.parents }.map { enfant(it) }))
            val nom = corps.texte("username")?.trim().orEmpty()
            if (nom.isEmpty() || corps.texte("password").isNullOrEmpty()) throw Refus(400, "Identifiant et mot de passe requis")
            if (comptes.any { it.username == nom }) throw Refus(409, "Cet identifiant est déjà pris")
            val c = Compte(prochain(), nom, corps.texte("password")!!, enfant = true, parents = mutableListOf(moi.id))
            comptes += c
            groupes.filter { it.first.estSalonEnfants && moi.id in it.second }.forEach { it.second += c.id }
            journaliser(c.id, "inscription", DetailEvenement(par = moi.username))
            return ok(json.encodeToString(Enfant.serializer(), enfant(c)))
        }
        val e = comptes.find { it.id == p[2].toInt() && moi.id in it.parents } ?: throw Refus(404, "Enfant introuvable")
        return when ("$methode ${p.getOrNull(3)}") {
            "POST guardians" -> {
                val parent = comptes.find { it.username == corps.texte("username")?.trim() && !it.enfant }
                    ?: throw Refus(404, "Aucun compte « ${corps.texte("username")} »")
                if (parent.id !in e.parents) e.parents += parent.id
                journaliser(e.id, "parent_ajoute", DetailEvenement(par = moi.username, parent = parent.username))
                ok(json.encodeToString(Enfant.serializer(), enfant(e)))
            }
            "PUT password" -> {
                e.password = corps.texte("password")?.takeIf { it.isNotEmpty() } ?: throw Refus(400, "Mot de passe requis")
                journaliser(e.id, "mot_de_passe", DetailEvenement(par = moi.username))
                ok("{\"ok\":true}")
            }
            "GET journal" -> {
                val sesMessages = messages.filter { cleDe(it, e) != null }.map { m ->
                    MessageJournal(
                        m.id, m.expediteur, comptes.find { it.id == m.destinataireId }?.username, m.groupeNom, m.body,
                        m.fichierNom, m.fichierMime, m.fichierUrl, m.creeLe, if (m.deleted) m.creeLe else null,
                    )
                }
                ok(json.encodeToString(JournalEnfant.serializer(), JournalEnfant(enfant(e), sesMessages, evenements.filter { it.first == e.id }.map { it.second })))
            }
            else -> throw Refus(404, "Inconnu")
        }
    }

    private fun journaliser(enfant: Int, type: String, details: DetailEvenement) {
        evenements += enfant to EvenementJournal(prochain(), type, maintenant(), details)
    }

    // ----- Jeux (simple stand-in) -----

    private fun jeux(moi: Compte, methode: String, p: List<String>, corps: JsonObject): MockResponse {
        if (p.size == 2) {
            if (methode == "GET") return ok(json.encodeToString(ListeParties.serializer(), ListeParties(parties.map { pourJoueur(it, moi.id) })))
            val jeu = corps.texte("jeu")
            if (jeu !in listOf("p4", "serpent", "dessin")) throw Refus(400, "Jeu inconnu : $jeu")
            val partie = Partie(prochain(), jeu!!, createurId = moi.id, joueurs = listOf(joueur(moi, 0)), creeLe = maintenant(),
                etat = if (jeu == "p4") EtatPartie(grille = ".".repeat(42), tour = 0) else EtatPartie())
            parties += partie
            diffuserJeu(partie)
            val nomJeu = mapOf("p4" to "Puissance 4", "serpent" to "Serpent", "dessin" to "Le dessin")[jeu]
            sockets.filter { it.second != moi.id }.forEach { (ws, id) ->
                ws.send(json.encodeToString(TrameTempsReel.serializer(), TrameTempsReel("invitation", partie = pourJoueur(partie, id), texte = "${moi.username} t'invite : $nomJeu")))
            }
            return ok(json.encodeToString(Partie.serializer(), partie))
        }
        val i = parties.indexOfFirst { it.id == p[2].toInt() }
        if (i < 0) throw Refus(404, "Partie introuvable")
        val partie = parties[i]
        if (methode == "DELETE") {
            if (partie.createurId != moi.id) throw Refus(403, "Seul l'hôte ferme la partie")
            parties.removeAt(i)
            return ok("{\"ok\":true}")
        }
        val assis = partie.joueurs.find { it.id == moi.id }
        val nouvelle = when (p.getOrNull(3)) {
            "rejoindre" -> when {
                assis != null -> partie
                partie.statut == "finie" -> throw Refus(409, "Cette partie est terminée")
                partie.jeu == "p4" && partie.joueurs.size >= 2 || partie.joueurs.size >= 4 -> throw Refus(409, "La table est pleine")
                else -> {
                    val place = (0..3).first { pl -> partie.joueurs.none { it.place == pl } }
                    val avec = partie.copy(joueurs = partie.joueurs + joueur(moi, place))
                    if (partie.jeu == "p4" && avec.joueurs.size == 2) avec.copy(statut = "en_cours") else avec
                }
            }
            "quitter" -> {
                val reste = partie.joueurs.filter { it.id != moi.id }
                if (partie.statut == "en_cours" && partie.jeu == "p4") partie.copy(joueurs = reste, statut = "finie", gagnantId = reste.firstOrNull()?.id)
                else partie.copy(joueurs = reste)
            }
            "commencer" -> {
                if (partie.statut != "attente") throw Refus(409, "La partie a déjà commencé")
                if (partie.joueurs.size < 2) throw Refus(409, "Il faut être au moins deux pour commencer")
                if (partie.jeu == "serpent") partie.copy(statut = "en_cours", etat = EtatPartie(
                    cote = 21, pommes = listOf(listOf(10, 10)),
                    serpents = partie.joueurs.sortedBy { it.place }.map { j -> val l = 3 + 4 * j.place; SerpentJoueur(listOf(listOf(l, 3), listOf(l, 2), listOf(l, 1)), listOf(0, 1)) },
                )) else partie.copy(statut = "en_cours", etat = EtatPartie(dessinateurId = partie.createurId, mots = mots.shuffled().take(3), manche = 1, commenceLe = maintenant()))
            }
            "coup" -> {
                if (assis == null) throw Refus(403, "Tu n'es pas à cette table")
                if (partie.statut != "en_cours") throw Refus(409, "La partie n'est pas en cours")
                when (partie.jeu) {
                    "p4" -> coupPuissance4(partie, assis, corps.int("colonne") ?: throw Refus(400, "Colonne requise"))
                    "serpent" -> coupSerpent(partie, assis, corps["direction"]!!.jsonArray.map { it.jsonPrimitive.int })
                    else -> coupDessin(partie, moi, corps) ?: return ok("{\"ok\":true}")
                }
            }
            else -> throw Refus(404, "Inconnu")
        }
        parties[i] = nouvelle
        diffuserJeu(nouvelle)
        return ok(json.encodeToString(Partie.serializer(), pourJoueur(nouvelle, moi.id)))
    }

    private fun coupPuissance4(partie: Partie, moi: JoueurPartie, colonne: Int): Partie {
        if (partie.etat.tour != moi.place) throw Refus(409, "Ce n'est pas ton tour")
        val grille = StringBuilder(partie.etat.grille ?: ".".repeat(42))
        val ligne = (5 downTo 0).firstOrNull { colonne in 0..6 && grille[it * 7 + colonne] == '.' } ?: throw Refus(409, "Cette colonne est pleine")
        val jeton = '1' + moi.place
        grille.setCharAt(ligne * 7 + colonne, jeton)
        val alignement = listOf(0 to 1, 1 to 0, 1 to 1, 1 to -1).map { (dl, dc) ->
            val cases = (-3..3).map { k -> ligne + k * dl to colonne + k * dc }
            cases.windowed(4).firstOrNull { w -> w.all { (l, c) -> l in 0..5 && c in 0..6 && grille[l * 7 + c] == jeton } }
        }.firstOrNull { it != null }
        val etat = partie.etat.copy(grille = grille.toString(), tour = 1 - moi.place, dernierCoup = listOf(ligne, colonne), alignement = alignement?.map { listOf(it.first, it.second) })
        return when {
            alignement != null -> partie.copy(etat = etat, statut = "finie", gagnantId = moi.id)
            '.' !in grille -> partie.copy(etat = etat, statut = "finie")
            else -> partie.copy(etat = etat)
        }
    }

    private fun coupSerpent(partie: Partie, moi: JoueurPartie, direction: List<Int>): Partie {
        val etat = partie.etat
        val serpent = etat.serpents.getOrNull(moi.place)?.takeIf { it.vivant } ?: throw Refus(409, "Ton serpent est mort")
        val tete = serpent.corps.first().let { listOf(it[0] + direction[0], it[1] + direction[1]) }
        val mange = tete in etat.pommes
        val corps = listOf(tete) + if (mange) serpent.corps else serpent.corps.dropLast(1)
        val cote = etat.cote ?: 21
        val mort = tete[0] !in 0 until cote || tete[1] !in 0 until cote ||
            etat.serpents.withIndex().any { (i, s) -> (if (i == moi.place) corps.drop(1) else s.corps).contains(tete) }
        val nouveau = if (mort) serpent.copy(vivant = false) else serpent.copy(corps = corps, direction = direction, points = serpent.points + if (mange) 1 else 0)
        val serpents = etat.serpents.toMutableList().also { it[moi.place] = nouveau }
        val pommes = if (mange) etat.pommes - listOf(tete) + listOf(listOf((tete[0] + 7) % cote, (tete[1] + 11) % cote)) else etat.pommes
        val vivants = serpents.withIndex().filter { it.value.vivant }
        val suite = partie.copy(etat = etat.copy(serpents = serpents, pommes = pommes))
        return if (vivants.size <= 1) suite.copy(statut = "finie", gagnantId = vivants.firstOrNull()?.let { v -> partie.joueurs.find { it.place == v.index }?.id }) else suite
    }

    /** Un coup du dessin ; null pour un trait, qui ne rend que « ok ». */
    private fun coupDessin(partie: Partie, moi: Compte, corps: JsonObject): Partie? {
        val etat = partie.etat
        val dessinateur = etat.dessinateurId == moi.id
        corps["trait"]?.let { t ->
            if (!dessinateur) throw Refus(403, "Ce n'est pas toi qui dessines")
            val trait = t.jsonArray.map { pt -> pt.jsonArray.map { it.jsonPrimitive.int } }
            parties[parties.indexOf(partie)] = partie.copy(etat = etat.copy(traits = etat.traits + listOf(trait)))
            sockets.filter { it.second != moi.id }.forEach { (ws, _) ->
                ws.send(json.encodeToString(TrameTempsReel.serializer(), TrameTempsReel("jeu_trait", partieId = partie.id, trait = trait)))
            }
            return null
        }
        corps.texte("mot")?.let { mot ->
            if (!dessinateur || mot !in etat.mots) throw Refus(403, "Ce mot n'est pas pour toi")
            return partie.copy(etat = etat.copy(mot = mot))
        }
        val proposition = corps.texte("proposition") ?: throw Refus(400, "Coup inconnu")
        if (dessinateur) throw Refus(403, "Le dessinateur ne devine pas")
        val juste = etat.mot != null && normaliser(proposition) == normaliser(etat.mot!!)
        sockets.forEach { (ws, _) ->
            ws.send(json.encodeToString(TrameTempsReel.serializer(), TrameTempsReel("jeu_proposition", partieId = partie.id, auteur = moi.username, texte = if (juste) "a trouvé !" else proposition, juste = juste)))
        }
        if (!juste) return partie
        return partie.copy(
            etat = etat.copy(trouvePar = etat.trouvePar + moi.id, motRevele = etat.mot),
            joueurs = partie.joueurs.map { if (it.id == moi.id) it.copy(points = it.points + 1) else it },
        )
    }

    /** Au dessin, seul le dessinateur voit le mot et les mots proposés. */
    private fun pourJoueur(partie: Partie, id: Int) =
        if (partie.jeu == "dessin" && partie.etat.dessinateurId != id && partie.etat.motRevele == null) partie.copy(etat = partie.etat.copy(mot = null, mots = emptyList())) else partie

    private fun joueur(c: Compte, place: Int) = JoueurPartie(c.id, c.username, place)

    // ----- Temps réel -----

    private fun tempsReel(moi: Compte): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@ServeurChat) {
            sockets += webSocket to moi.id
            connexionsTempsReel++
            presence()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = fermer(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = fermer(webSocket)
    })

    private fun fermer(webSocket: WebSocket) = synchronized(this) {
        sockets.removeAll { it.first == webSocket }
        presence()
    }

    private fun presence() {
        val trame = json.encodeToString(TrameTempsReel.serializer(), TrameTempsReel("presence", idsEnLigne = sockets.map { it.second }.distinct()))
        sockets.forEach { it.first.send(trame) }
    }

    /** Envoie un message (ou sa suppression) à tous ceux qui le voient. */
    private fun diffuser(type: String, m: Message) {
        val trame = json.encodeToString(TrameTempsReel.serializer(), TrameTempsReel(type, message = m))
        sockets.filter { (_, id) -> comptes.find { it.id == id }?.let { cleDe(m, it) } != null }.forEach { it.first.send(trame) }
    }

    private fun diffuserJeu(partie: Partie) = sockets.forEach { (ws, id) ->
        ws.send(json.encodeToString(TrameTempsReel.serializer(), TrameTempsReel("jeu", partie = pourJoueur(partie, id))))
    }

    // ----- Outils -----

    private fun utilisateur(c: Compte) = Utilisateur(c.id, c.username, c.enfant, c.enAttente)
    private fun enfant(c: Compte) = Enfant(c.id, c.username, c.parents.mapNotNull { p -> comptes.find { it.id == p }?.username })
    private fun apercuTexte(m: Message) = when {
        m.deleted -> "Message supprimé"
        m.body != null -> m.body!!
        m.fichierMime?.startsWith("image/") == true -> "Photo"
        else -> m.fichierNom.orEmpty()
    }
    private fun prochain() = prochainId++
    private fun maintenant() = OffsetDateTime.now(ZoneOffset.UTC).toString()
    private fun ok(corps: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(corps)
    private fun erreur(code: Int, detail: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(buildJsonObject { put("detail", detail) }.toString())

    private fun normaliser(s: String) =
        Normalizer.normalize(s.trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

    private fun JsonObject.texte(cle: String) = this[cle]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.int(cle: String) = this[cle]?.jsonPrimitive?.intOrNull
    private fun JsonObject.bool(cle: String) = this[cle]?.jsonPrimitive?.booleanOrNull == true

    companion object {
        const val COOKIE = "private_chat_session"
    }
}
