/*
 * Names two quality levels, Original and Reduite, carrying no extra data.
 */
package com.galveto.app.data

enum class Qualite { Original, Reduite }
