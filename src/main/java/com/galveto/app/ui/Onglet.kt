package com.galveto.app.ui

/** Les onglets du lanceur en bas de l'écran. */
enum class Onglet { Chats, Camera, Jeux, Famille, Reglages }
