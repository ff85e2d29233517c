// Stands in for the maker's player SDK (com.valrebex.player), which can't be had here: a renderer
// that decodes nothing but keeps a player's state and calls its listeners as a player would.
package com.valrebex.player.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.mux.MuxPlayerData
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.Duration
import retrofit2.HttpException

/**
 * The app's one video player. [loadVideo] takes a video's [PlaybackInfo] (duration, start
 * position, text tracks); [startPlayback]/[play] run the clock that advances the position
 * (times the speed) up to the duration, where the video finishes (or starts over when looping).
 * Loading also asks the server for the video's streams (see [fetchStreams]).
 * Ads: none.
 */
class VimeoVideoPlayer(context: Context) {

    enum class ScaleType { FIT, FILL }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<VimeoVideoPlayerListener>()
    private val adListeners = mutableListOf<VideoPlayerAdListener>()
    private val playerView = PlayerView(context)
    private val finishRunnable = Runnable { onReachedEnd() }

    /** Position at [markTime], in ms; the clock adds to it while playing. */
    private var markPosition = 0L
    private var markTime = 0L
    private var liveStartTime = 0L
    private var shouldLoop = false
    private var hasStarted = false
    private var hasFinished = false

    var playbackInfo: PlaybackInfo? = null
        private set
    var castManager: CastManager? = null
    var fullscreenBehavior: FullscreenBehavior? = null
    var platformId: String? = null
    var sessionId: String? = null
    var muxPlayerData: MuxPlayerData? = null
    var shouldSendOttAnalytics = true
        private set
    var isFullscreen = false
        private set
    var scaleType = ScaleType.FIT
    var playbackSpeed = 1f
        private set
    var isPlaying = false
        private set

    /** Highest video height and bitrate asked for; null means automatic. */
    var maxVideoHeight: Int? = null
        private set
    var maxBitrate: Int? = null
        private set

    /** The view the player draws into; setting it moves the player's own view there. */
    var parentView: FrameLayout? = null
        set(value) {
            (playerView.parent as? ViewGroup)?.removeView(playerView)
            field = value
            value?.addView(playerView, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

    var selectedTextTrackId: String? = null
        set(value) {
            field = value?.takeIf { id -> textTracks?.any { it.id == id } == true }
            listeners.toList().forEach { it.onTextTracksChanged() }
        }

    val textTracks: List<TextTrack>?
        get() = playbackInfo?.textTracks

    val isLive: Boolean
        get() = playbackInfo?.isLive == true

    val isPaused: Boolean
        get() = playbackInfo != null && hasStarted && !isPlaying && !hasFinished

    val isCasting: Boolean
        get() = castManager?.isConnected == true

    val isDisplayingAd: Boolean
        get() = false

    val videoDuration: Duration
        get() = Duration((playbackInfo?.durationMillis ?: 0L) / 1000)

    private val durationMillis: Long
        get() = playbackInfo?.durationMillis ?: 0L

    /** Current position in ms, advanced by the clock while playing. */
    val currentTimecode: Long
        get() {
            if (!isPlaying) return markPosition
            val position = markPosition + ((SystemClock.elapsedRealtime() - markTime) * playbackSpeed).toLong()
            return if (isLive || durationMillis <= 0) position else position.coerceAtMost(durationMillis)
        }

    /** The stand-in has the whole video at hand once loaded. */
    val bufferedPosition: Long
        get() = if (playbackInfo == null) 0L else maxOf(durationMillis, currentTimecode)

    /** Time since the live stream started playing, in ms. */
    val liveElapsedTime: Long
        get() = if (isLive && hasStarted) SystemClock.elapsedRealtime() - liveStartTime else 0L

    fun loadVideo(playbackInfo: PlaybackInfo) {
        pauseClock()
        this.playbackInfo = playbackInfo
        markPosition = playbackInfo.startPositionMillis.coerceIn(0L, maxOf(0L, playbackInfo.durationMillis))
        hasStarted = false
        hasFinished = false
        selectedTextTrackId = null
        listeners.toList().forEach { it.onVideoLoaded() }
        fetchStreams(playbackInfo)
    }

    /**
     * Asks the server for the video's streams, as the SDK does to play it; a refusal (an HTTP
     * error, e.g. 403 code 5100: too many devices) stops the player and reaches the listeners'
     * [VimeoVideoPlayerListener.onVideoPlayerError] as retrofit's `HttpException`.
     */
    private fun fetchStreams(info: PlaybackInfo) {
        OttClient.instance.streamsFor(info.videoId, false).subscribe({ }, { error ->
            if (error is HttpException) handler.post {
                if (playbackInfo !== info) return@post
                stop()
                listeners.toList().forEach { it.onVideoPlayerError(error) }
            }
        })
    }

    fun startPlayback() {
        if (playbackInfo == null) return
        hasStarted = true
        liveStartTime = SystemClock.elapsedRealtime()
        runClock()
        listeners.toList().forEach { it.onVideoPlayerStarted() }
    }

    fun play() {
        if (playbackInfo == null || isPlaying) return
        if (!hasStarted) return startPlayback()
        if (!isLive && durationMillis > 0 && markPosition >= durationMillis) markPosition = 0L
        runClock()
        listeners.toList().forEach { it.onVideoPlayerPlaying() }
    }

    fun pause() {
        if (!isPlaying) return
        pauseClock()
        listeners.toList().forEach { it.onVideoPlayerPaused() }
    }

    fun stop() {
        pauseClock()
        hasStarted = false
        listeners.toList().forEach { it.onVideoPlayerStopped() }
    }

    fun seekToTime(positionMillis: Long) {
        if (playbackInfo == null) return
        val upper = if (durationMillis > 0) durationMillis else Long.MAX_VALUE
        markPosition = positionMillis.coerceIn(0L, upper)
        markTime = SystemClock.elapsedRealtime()
        hasFinished = hasFinished && markPosition >= durationMillis
        scheduleFinish()
        listeners.toList().forEach { it.onVideoPlayerSeeked(markPosition) }
    }

    fun setPlaybackSpeed(speed: Float) {
        markPosition = currentTimecode
        markTime = SystemClock.elapsedRealtime()
        playbackSpeed = speed
        scheduleFinish()
    }

    fun setShouldLoop(loop: Boolean) {
        shouldLoop = loop
    }

    fun setShouldSendOttAnalytics(send: Boolean) {
        shouldSendOttAnalytics = send
    }

    fun changeVideoQuality(maxVideoHeight: Int?, maxBitrate: Int?) {
        this.maxVideoHeight = maxVideoHeight
        this.maxBitrate = maxBitrate
    }

    fun enterFullscreen() {
        isFullscreen = true
    }

    fun exitFullscreen() {
        isFullscreen = false
    }

    fun toggleScaleType() {
        scaleType = if (scaleType == ScaleType.FIT) ScaleType.FILL else ScaleType.FIT
    }

    /** Stops and forgets the video, and takes the player's view out of its parent. */
    fun removeVideoPlayer() {
        stop()
        playbackInfo = null
        markPosition = 0L
        (playerView.parent as? ViewGroup)?.removeView(playerView)
    }

    fun addVideoPlayerListener(listener: VimeoVideoPlayerListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeVideoPlayerListener(listener: VimeoVideoPlayerListener) {
        listeners.remove(listener)
    }

    fun addVideoPlayerAdListener(listener: VideoPlayerAdListener) {
        if (listener !in adListeners) adListeners.add(listener)
    }

    fun removeVideoPlayerAdListener(listener: VideoPlayerAdListener) {
        adListeners.remove(listener)
    }

    private fun runClock() {
        hasFinished = false
        markTime = SystemClock.elapsedRealtime()
        isPlaying = true
        scheduleFinish()
    }

    private fun pauseClock() {
        markPosition = currentTimecode
        markTime = SystemClock.elapsedRealtime()
        isPlaying = false
        handler.removeCallbacks(finishRunnable)
    }

    /** Posts the end of the video for when the clock reaches the duration. */
    private fun scheduleFinish() {
        handler.removeCallbacks(finishRunnable)
        if (!isPlaying || isLive || durationMillis <= 0 || playbackSpeed <= 0f) return
        val remaining = ((durationMillis - currentTimecode) / playbackSpeed).toLong()
        handler.postDelayed(finishRunnable, maxOf(0L, remaining))
    }

    private fun onReachedEnd() {
        if (shouldLoop) {
            markPosition = 0L
            runClock()
            return
        }
        pauseClock()
        markPosition = durationMillis
        hasFinished = true
        listeners.toList().forEach { it.onVideoPlayerFinished() }
    }
}
