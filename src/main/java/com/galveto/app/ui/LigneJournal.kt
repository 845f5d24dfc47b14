package com.galveto.app.ui

import com.galveto.app.data.EvenementJournal
import com.galveto.app.data.MessageJournal

// Une ligne du fil du salon : soit un message, soit un événement
// du journal.
sealed interface LigneJournal {
    /**
     * Both cases are wrappers, so a `when` over LigneJournal must handle each to stay exhaustive.
     */
    data class Message(val message: MessageJournal) : LigneJournal
    data class Evenement(val evenement: EvenementJournal) : LigneJournal
}
