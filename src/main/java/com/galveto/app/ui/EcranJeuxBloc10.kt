package com.galveto.app.ui

// Exécute le bloc suspendu lancé depuis EcranJeux
suspend fun kotlinx.coroutines.CoroutineScope.ecranJeuxBloc10(bloc: suspend () -> kotlin.Unit) {
    // The receiver scope is not used; the block runs in the caller's coroutine, so its exceptions
    // reach the caller.
    return bloc()
}
