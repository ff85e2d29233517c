// Stands in for the maker's player SDK (com.valrebex.player), which can't be had here.
package com.valrebex.player.core

/** What the player needs to play one video: its identity, texts, length, start point and tracks. */
class PlaybackInfo(
    val videoId: Long,
    val videoTitle: String?,
    val videoDescription: String?,
    val isLive: Boolean,
    val isTrailer: Boolean,
    val durationMillis: Long,
    val startPositionMillis: Long,
    val textTracks: List<TextTrack>,
    val extras: Map<String, Any?>
) {
    class Builder(var videoId: Long = 0L) {
        var videoTitle: String? = null
        var videoDescription: String? = null
        var isLive: Boolean = false
        var isTrailer: Boolean = false
        var durationMillis: Long = 0L
        var startPositionMillis: Long = 0L
        var textTracks: List<TextTrack> = emptyList()
        private var extraValues: Map<String, Any?> = emptyMap()

        fun setExtras(extras: Map<String, Any?>): Builder = apply { extraValues = extras }

        fun build() = PlaybackInfo(
            videoId, videoTitle, videoDescription, isLive, isTrailer, durationMillis,
            startPositionMillis, textTracks, extraValues
        )
    }
}
