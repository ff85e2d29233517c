// Stands in for the maker's player SDK (com.valrebex.player), which can't be had here.
package com.valrebex.player.mux

/** Mux playback-analytics metadata set on the player (Mux is off here). */
class MuxPlayerData private constructor(val propertyKey: String) {
    var playerName: String? = null
    var playerVersion: String? = null
    var subPropertyId: String? = null
    var viewerUserId: String? = null
    var videoContentType: String? = null
    var videoSeries: String? = null

    companion object {
        fun forPropertyKey(propertyKey: String) = MuxPlayerData(propertyKey)
    }
}
