// Stands in for the maker's player SDK (com.valrebex.player), which can't be had here.
package com.valrebex.player.core

/** A subtitle/caption track of the loaded video. */
data class TextTrack(val id: String, val label: String, val languageCode: String?)
