/*
 * Wraps a VimeoVideoPlayer so the player screen can work through one object: it reports position,
 * duration and state, works out which controls to show, and passes transport, quality, speed,
 * subtitle and fullscreen commands on to the player. Playback info comes from the local player or,
 * failing that, from its cast manager. Position, seek and action checks are all built on that. A
 * layout listener on the player's parent container reports the video surface's on-screen rectangle
 * through onNewPlayerRect. startPlayback chooses between a live path, driven by an
 * OttLiveStreamManager, and an on-demand path; removeVideoPlayer tears down whatever live manager
 * is left.
 */
package tv.vhx.video.player

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.mediarouter.app.MediaRouteButton
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.PlayerView
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.mux.MuxPlayerData
import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.api.models.video.getParentName
import tv.vhx.util.Branded
import tv.vhx.video.playback.AudioFocusHandler
import tv.vhx.video.playback.preferences.PlaybackSpeed
import kotlin.math.max
import kotlin.math.min

class PlayerAdapter(
    private val player: VimeoVideoPlayer,
    val onNewPlayerRect: (Rect?) -> Unit
) {

    /**
     * Holds at most one manager, for the live video started last; startPlayback destroys it before
     * making a new one, and removeVideoPlayer destroys it and sets it to null.
     */
    private var liveStreamManager: OttLiveStreamManager? = null

    /**
     * The current value is handed to each new OttLiveStreamManager when it is built, so setting
     * this while a live stream runs does not reach that manager.
     */
    var liveEventHandler: (OttLiveStreamManager.LiveEvent) -> Unit = { }


    init {
        // The loop preference is read only here; setLoopVideo overrides it afterwards.
        player.setShouldLoop(VHXApplication.preferences.loopVideos)
        player.fullscreenBehavior = ResetScaleTypeFullscreenBehavior(player)
    }

    /**
     * On each layout change of the parent container, it measures the first PlayerView child's
     * video surface in window coordinates. If there is no container or no such child, the Rect
     * stays empty and is still reported.
     */
    private val onLayoutChangeListener =
        View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            var rect = Rect()
            player.parentView?.let {
                it.children
                    .toList()
                    .filterIsInstance<PlayerView>()
                    .firstOrNull()
                    ?.videoSurfaceView
                    ?.getGlobalVisibleRect(rect)
            }
            onNewPlayerRect(rect)
        }

    val bufferedPosition: Long
        get() = player.bufferedPosition

    /**
     * Live playback reports the elapsed live time. Otherwise the timecode is capped at the
     * duration, so a timecode of 61000 with a duration of 60000 reports 60000.
     */
    val currentPosition: Long
        get() {
            return if (player.isLive) {
                player.liveElapsedTime
            } else {
                player.currentTimecode.coerceAtMost(player.videoDuration.millis)
            }
        }

    val duration: Duration
        get() = player.videoDuration

    val isCasting: Boolean
        get() = player.isCasting

    val isDisplayingAd: Boolean
        get() = player.isDisplayingAd

    /**
     * This comes from the playback info, while currentPosition asks the player directly; with no
     * playback info it is false.
     */
    val isLive: Boolean
        get() = playbackInfo?.isLive ?: false

    val isPaused: Boolean
        get() = player.isPaused

    val isPlaying: Boolean
        get() = player.isPlaying

    /**
     * Seeking needs playback info, and is off during ads and for live streams.
     */
    val isSeekEnabled: Boolean
        get() = playbackInfo?.let {
            !isDisplayingAd && !it.isLive
        } ?: false

    val isTrailer: Boolean
        get() = playbackInfo?.isTrailer ?: false

    /**
     * The local player's info wins; the cast manager's info is used only when the player has none.
     */
    val playbackInfo: PlaybackInfo?
        get() = player.playbackInfo ?: player.castManager?.playbackInfo


    fun setPlaybackInfo(playbackInfo: PlaybackInfo){
        player.loadVideo(playbackInfo)
    }

    fun setLoopVideo(loop: Boolean) {
        player.setShouldLoop(loop)
    }

    val textTracks: List<TextTrack>
        get() {
            return player.textTracks ?: emptyList()
        }

    /** Get the active text track or null. */
    val selectedTextTrack: TextTrack?
        get() = player.textTracks?.find { track -> track.id == player.selectedTextTrackId }


    /**
     * The when branches are checked in order, so live-while-casting must come before plain live.
     * For example, live while casting gives CastingLive, which is Default minus Forward, Rewind,
     * SkipNext, SkipPrevious and FullScreen, leaving PlayPause and ChromeCast. During an ad, or
     * with no playback info, only PlayPause is offered.
     */
    val availableActions: Set<Action>
        get() {
            var actions = if (!isDisplayingAd && playbackInfo != null) {
                when {
                    isLive && isCasting -> ActionSet.CastingLive
                    isLive -> ActionSet.Live
                    isCasting -> ActionSet.Casting
                    isTrailer -> ActionSet.Trailer
                    else -> ActionSet.Default
                }
            } else {
                ActionSet.PlayPause
            }
            if (textTracks.isNotEmpty()) {
                // Set plus builds a new set, so the shared ActionSet objects are never changed.
                actions = actions + Action.Subtitles
            }
            return actions
        }

    sealed class Action {
        object PlayPause : Action()
        object Forward : Action()
        object Rewind : Action()
        object SkipNext : Action()
        object SkipPrevious : Action()
        object ChromeCast : Action()
        object FullScreen : Action()
        object Subtitles : Action()

        // Actions of the same class are equal.
        override fun equals(other: Any?) = this::class == other?.let { it::class }
        /**
         * Based on the class, so it agrees with equals.
         */
        override fun hashCode() = javaClass.hashCode()
    }

    /**
     * Each set is derived from Default or Live and built once, when its object is first used.
     */
    object ActionSet {
        object PlayPause : Set<Action> by hashSetOf(
            Action.PlayPause
        )

        object Default : Set<Action> by hashSetOf(
            Action.PlayPause, Action.Forward, Action.Rewind, Action.SkipNext,
            Action.SkipPrevious, Action.ChromeCast, Action.FullScreen
        )

        object Trailer : Set<Action> by (Default - Action.FullScreen)

        object Live : Set<Action> by (Default - setOf(
            Action.Forward,
            Action.Rewind,
            Action.SkipNext,
            Action.SkipPrevious
        ))

        object Casting : Set<Action> by (Default - Action.FullScreen)

        object CastingLive : Set<Action> by (Live - Action.FullScreen)
    }

    /**
     * The quality only caps the video height and bitrate; the player picks streams within those
     * limits.
     */
    fun changeStreamQuality(quality: StreamQuality) = player.changeVideoQuality(
        quality.maxVideoHeight,
        quality.maxBitrate
    )

    fun forward() {
        // Clamped to the duration: at 55000 with duration 60000 the target is 60000, and the event
        // reports an adjustment of 5000, not the full interval.
        val elapsed = min(player.currentTimecode + DEFAULT_SEEK_INTERVAL, duration.millis)
        val event = BigPictureEvent.VideoPositionAdjusted(
            adjustmentMilliseconds = elapsed - player.currentTimecode
        )
        AnalyticsClient.sendEvent(event)
        seekTo(elapsed)
    }

    fun play() {
        // Request audio focus each time play is requested.
        AudioFocusHandler.requestAudioFocus()
        player.play()
    }

    fun pause() {
        player.pause()
    }

    /**
     * The player enters or leaves fullscreen first, and only then is the fullscreen behavior (set
     * in init) told that the transition is finished.
     */
    fun notifyFullscreenStateChanged(isFullscreen: Boolean) {
        if (isFullscreen) {
            player.enterFullscreen()
        } else {
            player.exitFullscreen()
        }
        player.fullscreenBehavior?.finishedFullscreenTransition(isFullscreen)
    }

    /**
     * The player is removed before the live manager is destroyed and dropped.
     */
    fun removeVideoPlayer() {
        player.removeVideoPlayer()
        liveStreamManager?.destroy()
        liveStreamManager = null
    }

    fun rewind() {
        // Clamped at zero: at 4000 the target is 0, and the event reports an adjustment of -4000.
        val elapsed = max(0L, player.currentTimecode - DEFAULT_SEEK_INTERVAL)
        val event = BigPictureEvent.VideoPositionAdjusted(
            adjustmentMilliseconds = elapsed - player.currentTimecode
        )
        AnalyticsClient.sendEvent(event)
        seekTo(elapsed)
    }

    fun seekTo(position: Long) {
        player.seekToTime(position)
    }

    fun selectTextTrack(textTrack: TextTrack?) {
        // Passing null sets the selected id to null.
        player.selectedTextTrackId = textTrack?.id
    }

    fun setPlaybackSpeed(speed: Float) {
        player.setPlaybackSpeed(speed = speed)
    }

    fun setUpMediaRouteButton(mediaRouteButton: MediaRouteButton) {
        player.castManager?.setUpMediaRouteButton(mediaRouteButton)
    }

    /**
     * Sets the analytics ids and turns off the player's own OTT analytics. Mux data is attached
     * only when Mux is enabled, using the staging key against the QA server and the production key
     * otherwise; when Mux is off, any earlier Mux data is cleared.
     */
    fun setupAnalyticsData(video: OttVideo) {
        player.platformId = AnalyticsClient.platformId
        player.sessionId = AnalyticsClient.sessionId
        player.setShouldSendOttAnalytics(false)
        var muxPlayerData: MuxPlayerData? = null
        var muxKey =
            if (VHXApplication.isUsingQaServer()) VHXApplication.getString(R.string.mux_staging_key) else VHXApplication.getString(
                R.string.mux_production_key
            )
        if (AnalyticsClient.muxEnabled) {
            muxPlayerData = MuxPlayerData.forPropertyKey(muxKey)
            muxPlayerData.playerName = "Android Mobile"
            muxPlayerData.playerVersion = Branded.ottVersion
            muxPlayerData.subPropertyId = Branded.siteId.toString()
            muxPlayerData.viewerUserId = VHXApplication.preferences.userIdOrNone
            muxPlayerData.videoContentType = video.contentType.value
            muxPlayerData.videoSeries = video.getParentName()
        }
        if (AnalyticsClient.muxEnabled) {
            player.muxPlayerData = muxPlayerData
        } else {
            player.muxPlayerData = null
        }
    }

    fun setupPlayerView(container: FrameLayout?) {
        // Moving the listener means only the current container is watched. When the container is
        // unchanged, including null to null, a null rect is reported at once. A null container
        // removes the listener and adds none.
        if (player.parentView != container) {
            player.parentView?.removeOnLayoutChangeListener(onLayoutChangeListener)
            player.parentView = container
            player.parentView?.addOnLayoutChangeListener(onLayoutChangeListener)
        } else {
            onNewPlayerRect(null)
        }
    }

    /**
     * Any earlier live manager is unregistered and destroyed first.
     */
    fun startPlayback(video: OttVideo) {
        liveStreamManager?.let {
            player.removeVideoPlayerListener(it)
            it.destroy()
        }
        liveStreamManager = null
        if (video.isLiveVideo) {
            // The info is chosen once here and captured by the lambda, so the manager keeps it
            // even if the player's info changes later.
            val info = playbackInfo ?: video.playbackInfoBuilder.build()
            liveStreamManager = OttLiveStreamManager(
                video,
                { info },
                player,
                liveEventHandler
            ).apply {
                // Live playback is forced to normal speed, and the manager is registered to
                // receive player events; if the video already has a live status, it is loaded now.
                player.setPlaybackSpeed(PlaybackSpeed.X1.value)
                player.addVideoPlayerListener(this)
                video.liveStatus?.let { loadLiveStatus(it) }
            }
        } else {
            // On-demand playback applies the user's saved speed before starting; the live path
            // above does not call startPlayback here.
            val playbackSpeed = VHXApplication.preferences.playbackSpeed
            player.setPlaybackSpeed(playbackSpeed.value)
            player.startPlayback()
        }
    }

    /**
     * Clearing the cast info stops playbackInfo from falling back to it.
     */
    fun stopCastAndResetCastPlaybackInfo() {
        player.castManager?.stop()
        player.castManager?.playbackInfo = null
    }

    fun stopPlayback() {
        player.stop()
    }

    companion object {

        /**
         * In milliseconds, the same unit as the timecode and duration.millis, so a seek moves 10
         * seconds.
         */
        const val DEFAULT_SEEK_INTERVAL: Int = 10000
    }
}
