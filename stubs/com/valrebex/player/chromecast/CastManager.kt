// Stands in for the maker's player SDK (com.valrebex.player), which can't be had here.
package com.valrebex.player.chromecast

import androidx.mediarouter.app.MediaRouteButton
import com.valrebex.player.core.PlaybackInfo

/** Cast session events; every method has an empty default. */
interface SimpleCastManagerListener {
    fun onSessionStarting() {}
    fun onSessionStarted() {}
    fun onSessionStartFailed() {}
    fun onSessionEnded() {}
    fun onVideoLoadingSuccess() {}
    fun onVideoLoadingFailed() {}
    fun onVideoPlaybackFinished() {}
}

/**
 * Google Cast session of the player. There is no cast device here: VHXApplication.castManager is
 * null, and a CastManager never connects (isConnected stays false).
 */
class CastManager {
    private val listeners = mutableListOf<SimpleCastManagerListener>()

    var playbackInfo: PlaybackInfo? = null
    val isConnected: Boolean = false

    fun addCastManagerListener(listener: SimpleCastManagerListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeCastManagerListener(listener: SimpleCastManagerListener) {
        listeners.remove(listener)
    }

    fun onResume() {}

    fun onPause() {}

    /** Without a session nothing can load: listeners are told the loading failed. */
    fun loadVideo(playbackInfo: PlaybackInfo) {
        listeners.toList().forEach { it.onVideoLoadingFailed() }
    }

    fun setUpMediaRouteButton(mediaRouteButton: MediaRouteButton) {}

    fun stop() {
        playbackInfo = null
    }
}
