package com.galveto.app.data

import kotlinx.serialization.Serializable

/** Groupe un enfant avec ses messages et évènements. */
@Serializable
data class JournalEnfant(
    val enfant: Enfant,
    val messages: List<MessageJournal> = emptyList(),
    val evenements: List<EvenementJournal> = emptyList()
)
