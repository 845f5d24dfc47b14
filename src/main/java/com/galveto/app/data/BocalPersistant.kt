package com.galveto.app.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.ConcurrentHashMap

/** Cookie jar : tous les cookies en mémoire, seul le cookie de session
 *  est persisté dans les SharedPreferences. */
class BocalPersistant(contexte: Context) : CookieJar {

    private val prefs = contexte.getSharedPreferences("galveto.session", Context.MODE_PRIVATE)
    private val enMemoire = ConcurrentHashMap<String, Cookie>()

    init {
        val valeur = prefs.getString(CLE, null)
        val url = "https://messagerie.example/chat/".toHttpUrlOrNull()
        if (!valeur.isNullOrEmpty() && url != null) {
            // Only the value survives restarts; the domain comes from the fixed URL, the path is
            // root, and secure and httpOnly are reapplied.
            enMemoire[NOM_SESSION] = Cookie.Builder()
                .name(NOM_SESSION).value(valeur).domain(url.host).path("/")
                .secure().httpOnly().build()
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (c in cookies) {
            // An expired cookie removes the one of that name, and an expired session is removed
            // from storage too.
            if (c.expiresAt < System.currentTimeMillis()) {
                enMemoire.remove(c.name)
                if (c.name == NOM_SESSION) prefs.edit().remove(CLE).apply()
                continue
            }
            // Keyed by name alone, so a later cookie with the same name replaces the earlier one.
            enMemoire[c.name] = c
            if (c.name == NOM_SESSION)
                prefs.edit().putString(CLE, c.value).apply()
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        enMemoire.values.toList()

    /**
     * Clears memory and storage together, so the next launch restores no session.
     */
    fun vider() {
        enMemoire.clear()
        prefs.edit().remove(CLE).apply()
    }

    fun jetonSession(): String? = enMemoire[NOM_SESSION]?.value

    companion object {
        const val NOM_SESSION = "private_chat_session"
        private const val CLE = "cookie_session"
    }
}
