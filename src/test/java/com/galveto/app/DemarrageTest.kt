/*
 * Starts MainActivity against the test server, signed out or signed in as the account named by the
 * system property compte, and waits for a text that marks the first screen as ready. It then draws
 * the window's decor view into a bitmap, saves it as target/ecran.png and prints every text found
 * in the Compose semantics trees.
 */
package com.galveto.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * La commande de démarrage du README : MainActivity contre le serveur de remplacement, son premier
 * écran enregistré en PNG (target/ecran.png) et ses textes imprimés. -Dcompte=maman démarre connecté.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemarrageTest : Banc() {
    @Test
    fun demarrer() {
        val compte = System.getProperty("compte")
        lancer(compte)
        // The awaited text depends on the case: the login button when no account is given, a text
        // of the signed-in home otherwise.
        attendre(if (compte == null) "Se connecter" else "Note à moi-même")
        lateinit var image: Bitmap
        // onActivity runs the block with the live activity; the bitmap is filled there, after
        // layout, and read outside it.
        scenario.onActivity { activite ->
            val vue = activite.window.decorView
            image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
            vue.draw(Canvas(image))
        }
        val png = File("target/ecran.png")
        png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran enregistré : ${png.absolutePath}")
        // Each Compose root is walked depth first, so a node's own texts are printed before its
        // children's.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { racine ->
            fun textes(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { textes(it) }
            textes(racine).forEach { println("  $it") }
        }
    }
}
