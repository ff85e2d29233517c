/*
 * Keeps one MutableStateFlow of PlayerView.State, exposed read-only, in step with the player.
 * Player, ad and live events update that state. refresh re-reads the actions, position, duration
 * and buffered position from the adapter, and while the player is playing a main-looper handler
 * reruns it every 500 ms. controlsListener turns the view's presses into adapter calls or into
 * Actions for the screen's callback. The canSkip flags feed both refresh and the skip guards.
 * Presses that need the screen are dropped until setActionCallback is called, and release stops
 * the progress loop.
 */
package tv.vhx.video.player

import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VideoPlayerAdListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import com.valrebex.player.ott.live.OttLiveStreamManager
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * Joins the phone/tablet [PlayerView] to the player through [playerAdapter]: keeps the view's
 * [playerViewState] from the player's events, carries out the view's control presses, and hands
 * what the screen has to decide ([Action]) to the callback set with [setActionCallback].
 * Listens to the player once the host adds [playerEventListener] and [playerAdEventListener].
 */
class PlaybackControlGlue(val playerAdapter: PlayerAdapter) {

    /**
     * Decisions the screen makes itself; RestartPlayback carries the position to resume from.
     */
    sealed class Action {
        object Subtitle : Action()
        object FullScreen : Action()
        object AdTapped : Action()
        object SkipNext : Action()
        object SkipPrevious : Action()
        object StartPlayback : Action()
        data class RestartPlayback(val initialTimeCode: Long) : Action()
        object PlaybackSettings : Action()
    }

    /**
     * Starts from PlayerView.State's defaults: IDLE, with the controls shown.
     */
    private val state = MutableStateFlow(PlayerView.State())

    /** What the player view shows. */
    val playerViewState: StateFlow<PlayerView.State> = state.asStateFlow()

    /** True while the user drags the seek bar. */
    var isSeeking = false
        private set

    /**
     * Changed only by notifyPictureInPictureModeChanged.
     */
    var isInPictureInPictureMode = false
        private set

    /** Whether the screen's playlist can skip (it decides on the skip itself). */
    var canSkipNext = true
        set(value) {
            field = value
            // Recomputing the actions right away updates the skip button's enabled flag.
            refresh()
        }
    /**
     * Works like canSkipNext, for the previous item.
     */
    var canSkipPrevious = true
        set(value) {
            field = value
            refresh()
        }

    /**
     * The default does nothing, so Actions sent before setActionCallback are lost.
     */
    private var actionCallback: (Action) -> Unit = {}

    /**
     * The handler only uses state, which is initialized above this block; the properties declared
     * below are not yet set when this block runs.
     */
    init {
        // A live video's status shows over the player until its stream starts.
        playerAdapter.liveEventHandler = { event ->
            state.update {
                // Scheduled and Ended put a message over the player, and Started clears it; a null
                // message hides the view's message line.
                it.copy(liveEventMessage = when (event) {
                    is OttLiveStreamManager.LiveEvent.Scheduled -> VHXApplication.getString(R.string.tv_playback_live_not_started_text)
                    OttLiveStreamManager.LiveEvent.Ended -> VHXApplication.getString(R.string.tv_details_live_ended)
                    OttLiveStreamManager.LiveEvent.Started -> null
                })
            }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * It posts itself again only while the player is playing, so the loop ends on its own after a
     * pause or the end of the video.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            refresh()
            if (playerAdapter.isPlaying) handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS)
        }
    }

    /**
     * Only routes that support remote playback match this selector.
     */
    private val mediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
        .build()
    private val mediaRouterCallback = object : MediaRouter.Callback() {
        // A route change re-reads the available actions, which decide whether the cast button
        // shows.
        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
    }

    val controlsListener = object : PlayerView.ControlsListener {
        override fun onPlayPausePressed() {
            // The choice follows the shown state: PLAYING pauses and PAUSED resumes. IDLE or ENDED
            // asks the screen to start over, and READY asks it to restart from the current
            // position, for example 42000 ms after a stop.
            when (state.value.playbackState) {
                PlayerView.PlaybackState.PLAYING -> pause()
                PlayerView.PlaybackState.IDLE, PlayerView.PlaybackState.ENDED -> actionCallback(Action.StartPlayback)
                PlayerView.PlaybackState.READY -> actionCallback(Action.RestartPlayback(playerAdapter.currentPosition))
                PlayerView.PlaybackState.PAUSED -> play()
            }
        }

        override fun onRewindPressed() {
            // The view also disables these buttons when seeking is off; this check covers presses
            // that still arrive.
            if (playerAdapter.isSeekEnabled) playerAdapter.rewind()
        }

        override fun onForwardPressed() {
            if (playerAdapter.isSeekEnabled) playerAdapter.forward()
        }

        override fun onSkipNextPressed() = skipNext()

        override fun onSkipPreviousPressed() = skipPrevious()

        override fun onFullscreenPressed() = actionCallback(Action.FullScreen)

        override fun onSubtitlesPressed() = actionCallback(Action.Subtitle)

        override fun onSettingsPressed() = actionCallback(Action.PlaybackSettings)

        // The flag is public for readers outside this class, who use it to tell a drag apart from
        // normal progress.
        override fun onSeekStarted() {
            isSeeking = true
        }

        override fun onSeekFinished(positionMillis: Long) {
            isSeeking = false
            // The drag always ends here, even when the seek itself is refused.
            if (playerAdapter.isSeekEnabled) playerAdapter.seekTo(positionMillis)
        }
    }

    val playerEventListener = object : SimpleVimeoVideoPlayerListener {
        override fun onVideoLoaded() {
            // The saved subtitle choice applies to each newly loaded video.
            playerAdapter.selectTextTrack(VHXApplication.preferences.getSelectedTrack(playerAdapter.textTracks))
            // A newly loaded video clears any earlier error message.
            state.update { it.copy(error = null) }
            setPlaybackState(PlayerView.PlaybackState.READY)
        }

        override fun onVideoPlayerStarted() = setPlaybackState(PlayerView.PlaybackState.PLAYING)

        override fun onVideoPlayerPlaying() = setPlaybackState(PlayerView.PlaybackState.PLAYING)

        override fun onVideoPlayerPaused() = setPlaybackState(PlayerView.PlaybackState.PAUSED)

        // A stopped player counts as READY, so the next play press becomes RestartPlayback at the
        // current position.
        override fun onVideoPlayerStopped() = setPlaybackState(PlayerView.PlaybackState.READY)

        override fun onVideoPlayerFinished() {
            setPlaybackState(PlayerView.PlaybackState.ENDED)
            // The controls reappear at the end so the user can start the video again.
            showControls()
        }

        override fun onVideoPlayerSeeked(positionMillis: Long) = refresh()

        override fun onTextTracksChanged() = refresh()

        override fun onVideoPlayerError(exception: Exception) {
            // After an error the HUD is forced on and the state becomes IDLE, so play asks the
            // screen for StartPlayback.
            state.update { it.copy(error = VHXApplication.getString(R.string.video_player_playback_generic_message_error), showHUD = true) }
            setPlaybackState(PlayerView.PlaybackState.IDLE)
        }
    }

    val playerAdEventListener = object : VideoPlayerAdListener {
        override fun onAdStarted() = refresh()

        override fun onAdFinished() = refresh()

        override fun onAdTapped() = actionCallback(Action.AdTapped)
    }

    fun setActionCallback(callback: (Action) -> Unit) {
        actionCallback = callback
    }

    /** Lets the screen set what only it knows (error, live event message, next video popup). */
    fun updateState(transform: (PlayerView.State) -> PlayerView.State) {
        // MutableStateFlow.update may call transform more than once when updates race, so
        // transform should only compute the new state.
        state.update(transform)
    }

    fun showControls() = state.update { it.copy(showHUD = true) }

    fun hideControls() = state.update { it.copy(showHUD = false) }

    fun play() {
        // The error is cleared before playing so a stale message does not stay over a working
        // player.
        state.update { it.copy(error = null) }
        playerAdapter.play()
    }

    fun pause() = playerAdapter.pause()

    fun skipNext() {
        // The guard also covers calls made directly, not just button presses.
        if (canSkipNext) actionCallback(Action.SkipNext)
    }

    fun skipPrevious() {
        if (canSkipPrevious) actionCallback(Action.SkipPrevious)
    }

    fun onTextTrackSelected(textTrack: TextTrack?) {
        playerAdapter.selectTextTrack(textTrack)
        // Persisted like the TV player does: null when subtitles are turned off.
        VHXApplication.preferences.textTrackId = textTrack?.languageCode
        refresh()
    }

    fun setupPlayerView(container: FrameLayout?) {
        playerAdapter.setupPlayerView(container)
        // Nothing is refreshed when no container is given.
        if (container != null) refresh()
    }

    fun setUpMediaRouteButton(mediaRouteButton: MediaRouteButton) {
        mediaRouteButton.routeSelector = mediaRouteSelector
        playerAdapter.setUpMediaRouteButton(mediaRouteButton)
    }

    /** [flags] are MediaRouter's callback flags (4: request discovery). Routes are looked for only with a cast manager. */
    fun addMediaRouteCallback(flags: Int = 0) {
        // Without a cast manager no callback is registered, and removeMediaRouteCallback returns
        // early the same way.
        if (VHXApplication.castManager == null) return
        MediaRouter.getInstance(VHXApplication.context).addCallback(mediaRouteSelector, mediaRouterCallback, flags)
    }

    fun removeMediaRouteCallback() {
        if (VHXApplication.castManager == null) return
        MediaRouter.getInstance(VHXApplication.context).removeCallback(mediaRouterCallback)
    }

    fun notifyPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        this.isInPictureInPictureMode = isInPictureInPictureMode
        // The HUD hides on entering picture-in-picture and shows again on leaving it.
        state.update { it.copy(showHUD = !isInPictureInPictureMode) }
    }

    fun notifyFullscreenStateChanged(isFullscreen: Boolean) {
        playerAdapter.notifyFullscreenStateChanged(isFullscreen)
        state.update { it.copy(isFullscreen = isFullscreen) }
    }

    /** Stops following the progress; the state stays for the next view. */
    fun release() {
        // Only the progress loop and the drag flag are reset here; the media route callback is
        // removed separately.
        handler.removeCallbacks(progressUpdater)
        isSeeking = false
    }

    private fun setPlaybackState(playbackState: PlayerView.PlaybackState) {
        state.update { it.copy(playbackState = playbackState) }
        refresh()
        // Pending runs are cancelled before posting, so Started followed by Playing still leaves
        // only one progress loop.
        handler.removeCallbacks(progressUpdater)
        if (playerAdapter.isPlaying) handler.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLIS)
    }

    /** Takes the actions, position and length from the player. */
    private fun refresh() {
        // Each offered action is mapped to whether it is enabled; for example, SkipNext with
        // canSkipNext false still shows, but dimmed.
        val actions = playerAdapter.availableActions.associateWith { action ->
            when (action) {
                PlayerAdapter.Action.SkipNext -> canSkipNext
                PlayerAdapter.Action.SkipPrevious -> canSkipPrevious
                PlayerAdapter.Action.Forward, PlayerAdapter.Action.Rewind -> playerAdapter.isSeekEnabled
                else -> true
            }
        }
        // Only the player-derived fields are replaced; the error, message, HUD and popup fields
        // stay as they are.
        state.update {
            it.copy(
                actions = actions,
                isLive = playerAdapter.isLive,
                positionMillis = playerAdapter.currentPosition,
                durationMillis = playerAdapter.duration.millis,
                bufferedMillis = playerAdapter.bufferedPosition
            )
        }
    }

    private companion object {
        /**
         * At 500 ms, the seek bar and time text move twice a second while playing.
         */
        const val PROGRESS_INTERVAL_MILLIS = 500L
    }
}
