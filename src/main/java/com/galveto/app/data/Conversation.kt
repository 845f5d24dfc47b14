/*
 * Closed set of conversation kinds, so a when over Conversation can be exhaustive; each kind
 * derives titre from its own data.
 */
package com.galveto.app.data

sealed interface Conversation {
    val titre: String

    data class Notes(val compte: Utilisateur) : Conversation {
        /**
         * Fixed title that does not depend on compte.
         */
        override val titre: String get() = "Note à moi-même"
    }

    data class Personne(val compte: Utilisateur, val enLigne: Boolean) : Conversation {
        override val titre: String get() = compte.username
    }

    data class Groupe(val groupe: com.galveto.app.data.Groupe) : Conversation {
        override val titre: String get() = groupe.name
    }
}
