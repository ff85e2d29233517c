// Stands in for the maker's player SDK (com.valrebex.player), which can't be had here.
package com.valrebex.player.core

/** Player events; every method has an empty default. */
interface VimeoVideoPlayerListener {
    fun onVideoLoaded() {}
    fun onVideoPlayerStarted() {}
    fun onVideoPlayerPlaying() {}
    fun onVideoPlayerPaused() {}
    fun onVideoPlayerSeeked(positionMillis: Long) {}
    fun onVideoPlayerFinished() {}
    fun onVideoPlayerStopped() {}
    fun onVideoPlayerError(exception: Exception) {}
    fun onTextTracksChanged() {}
}

/** The listener to extend when only a few events matter. */
interface SimpleVimeoVideoPlayerListener : VimeoVideoPlayerListener

/** Ad events (the stand-in plays no ads, so these never fire). */
interface VideoPlayerAdListener {
    fun onAdStarted() {}
    fun onAdFinished() {}
    fun onAdTapped() {}
}

/** Told when the player has entered or left fullscreen. */
interface FullscreenBehavior {
    fun finishedFullscreenTransition(isFullscreen: Boolean)
}
