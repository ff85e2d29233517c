/*
 * Connects leanback's transport controls to the shared video player. Attaching to a host moves the
 * player into the container and registers one listener, which turns player events into leanback
 * and extra callbacks; detaching undoes both. While the player plays, a main-thread runnable
 * reports position and buffering every half second. A live video goes through a live stream
 * manager, which is replaced on each start and released on stop and detach.
 */
package tv.vhx.tv.player

import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.leanback.media.PlaybackGlueHost
import androidx.leanback.media.PlayerAdapter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.models.video.OttVideoInfo
import tv.vhx.VHXApplication

/**
 * Leanback [PlayerAdapter] over the app's [VimeoVideoPlayer], drawing into [playerContainer] while
 * attached to a host. Player events become leanback callbacks (and the extra ones of [Callback]).
 */
class TvPlayerAdapter(
    private val playerContainer: FrameLayout,
    private val player: VimeoVideoPlayer = VHXApplication.player
) : PlayerAdapter() {

    /** Tells whether the host's playlist has a media before/after the current one. */
    interface InfoProvider {
        fun hasPreviousMedia(): Boolean
        fun hasNextMedia(): Boolean

        object None : InfoProvider {
            override fun hasPreviousMedia() = false
            override fun hasNextMedia() = false
        }
    }

    /** Leanback's callback plus the events of ads, errors, media keys, live streams and subtitles. */
    open class Callback : PlayerAdapter.Callback() {
        open fun onAdStarted(playerAdapter: TvPlayerAdapter) {}
        open fun onAdFinished(playerAdapter: TvPlayerAdapter) {}
        open fun onError(exception: Exception) {}
        open fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter) {}
        open fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter) {}
        open fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean) {}
        open fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter) {}
    }

    /**
     * Defaults to an object that answers false to both questions until the host sets its own.
     */
    var infoProvider: InfoProvider = InfoProvider.None

    /**
     * Non-null only after starting a live video, until the next start, stop or detach releases it.
     */
    private var liveStreamManager: OttLiveStreamManager? = null

    /**
     * Null when the host's callback is a plain leanback one, so the ad, error, media-key, live and
     * subtitle events are dropped.
     */
    private val tvCallback: Callback?
        get() = callback as? Callback

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 500 ms only while the player plays, so a pause or stop ends the loop
     * after one last report.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            callback?.onCurrentPositionChanged(this@TvPlayerAdapter)
            callback?.onBufferedPositionChanged(this@TvPlayerAdapter)
            if (player.isPlaying) handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS)
        }
    }

    /**
     * Registered in onAttachedToHost and removed in onDetachedFromHost, so no events reach the
     * host while the adapter is detached.
     */
    private val playerListener = object : VimeoVideoPlayerListener {
        override fun onVideoLoaded() {
            // A loaded video means any pending live stream has started, so the "not started"
            // message is hidden before the prepared state and duration are reported.
            tvCallback?.onShouldShowLiveNotStartedMessage(this@TvPlayerAdapter, false)
            callback?.onPreparedStateChanged(this@TvPlayerAdapter)
            callback?.onDurationChanged(this@TvPlayerAdapter)
            callback?.onMetadataChanged(this@TvPlayerAdapter)
            tvCallback?.onSubtitlesAvailable(this@TvPlayerAdapter)
        }

        override fun onVideoPlayerStarted() = onPlayStateChanged()

        override fun onVideoPlayerPlaying() = onPlayStateChanged()

        override fun onVideoPlayerPaused() = onPlayStateChanged()

        override fun onVideoPlayerStopped() = onPlayStateChanged()

        override fun onVideoPlayerSeeked(positionMillis: Long) {
            callback?.onCurrentPositionChanged(this@TvPlayerAdapter)
        }

        override fun onVideoPlayerFinished() {
            onPlayStateChanged()
            callback?.onPlayCompleted(this@TvPlayerAdapter)
        }

        override fun onVideoPlayerError(exception: Exception) {
            tvCallback?.onError(exception)
        }
    }

    val playbackInfo: PlaybackInfo?
        get() = player.playbackInfo

    val textTracks: List<TextTrack>?
        get() = player.textTracks

    val isDisplayingAd: Boolean
        get() = player.isDisplayingAd

    /** Seeking is off during ads and for live streams. */
    private val canSeek: Boolean
        get() = !isDisplayingAd && playbackInfo?.isLive == false

    /**
     * Removing before posting keeps at most one progress loop queued, however many play-state
     * events arrive.
     */
    private fun onPlayStateChanged() {
        callback?.onPlayStateChanged(this)
        handler.removeCallbacks(progressUpdater)
        if (player.isPlaying) handler.post(progressUpdater)
    }

    override fun onAttachedToHost(host: PlaybackGlueHost) {
        player.parentView = playerContainer
        player.addVideoPlayerListener(playerListener)
    }

    /**
     * The live manager and the progress loop are stopped first so that neither touches the player
     * after the host is gone.
     */
    override fun onDetachedFromHost() {
        releaseLiveStreamManager()
        handler.removeCallbacks(progressUpdater)
        player.removeVideoPlayerListener(playerListener)
        // The player is shared, so another container may already own it; only our own container is
        // unset.
        if (player.parentView == playerContainer) player.parentView = null
    }

    /**
     * Loads [ottVideoInfo] (from its play state's position; [block] may adjust what is loaded) and
     * starts it. A live video is left to an [OttLiveStreamManager], which starts it once the
     * stream is live; until then the host is asked to show the "not started" message.
     */
    fun startPlayback(ottVideoInfo: OttVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)?) {
        // Drops any manager left from a previous live video so that its listener stops driving the
        // player.
        releaseLiveStreamManager()
        // The builder comes from the video's saved play state, and the caller's block runs last,
        // so its settings take precedence over that state.
        val playbackInfo = ottVideoInfo.playbackInfoBuilder.apply { block?.invoke(this) }.build()
        if (!ottVideoInfo.isLiveVideo) {
            player.loadVideo(playbackInfo)
            player.startPlayback()
            return
        }
        val video = ottVideoInfo.video
        // The manager receives the already built playback info and starts playback itself; each of
        // its events hides the message, except Scheduled, which shows it.
        liveStreamManager = OttLiveStreamManager(video, { playbackInfo }, player) { event ->
            val notStarted = event is OttLiveStreamManager.LiveEvent.Scheduled
            tvCallback?.onShouldShowLiveNotStartedMessage(this, notStarted)
        }.also { manager ->
            player.addVideoPlayerListener(manager)
            // Without a known live status, no status is loaded here.
            video.liveStatus?.let { manager.loadLiveStatus(it) }
        }
    }

    private fun releaseLiveStreamManager() {
        liveStreamManager?.let {
            player.removeVideoPlayerListener(it)
            it.destroy()
        }
        liveStreamManager = null
    }

    fun stopPlayback() {
        releaseLiveStreamManager()
        player.stop()
    }

    fun selectTextTrack(textTrack: TextTrack?) {
        player.selectedTextTrackId = textTrack?.id
    }

    fun setPlaybackSpeed(speed: Float) {
        player.setPlaybackSpeed(speed)
    }

    override fun play() {
        player.play()
    }

    override fun pause() {
        player.pause()
    }

    override fun isPlaying(): Boolean = player.isPlaying

    /**
     * Counts as prepared once the player holds playback info, not only when its media is ready.
     */
    override fun isPrepared(): Boolean = player.playbackInfo != null

    /**
     * A live stream reports no duration (0), which leanback treats as unknown length.
     */
    override fun getDuration(): Long = if (player.isLive) 0L else player.videoDuration.millis

    /**
     * For live streams the position is the elapsed live time rather than a timecode within the
     * video.
     */
    override fun getCurrentPosition(): Long = if (player.isLive) player.liveElapsedTime else player.currentTimecode

    override fun getBufferedPosition(): Long = player.bufferedPosition

    override fun seekTo(positionInMs: Long) {
        if (canSeek) player.seekToTime(positionInMs)
    }

    /** One step ([SEEK_STEP_MILLIS]) back; nothing during ads or live. */
    override fun rewind() {
        // From 4,000 ms this seeks to 0, and from 25,000 ms it seeks to 15,000.
        seekTo(maxOf(0L, currentPosition - SEEK_STEP_MILLIS))
    }

    /** One step ([SEEK_STEP_MILLIS]) forward, at most to the end; nothing during ads or live. */
    override fun fastForward() {
        // With a duration of 60,000 and a position of 55,000, this seeks to 60,000; for live
        // streams canSeek blocks the call.
        seekTo(minOf(duration, currentPosition + SEEK_STEP_MILLIS))
    }

    override fun next() {
        tvCallback?.onGoToNextMediaPressed(this)
    }

    override fun previous() {
        tvCallback?.onGoToPreviousMediaPressed(this)
    }

    /**
     * Disabling only cancels the loop, and enabling starts it only if the player is already
     * playing; later play-state changes restart it anyway.
     */
    override fun setProgressUpdatingEnabled(enabled: Boolean) {
        handler.removeCallbacks(progressUpdater)
        if (enabled && player.isPlaying) handler.post(progressUpdater)
    }

    companion object {
        const val SEEK_STEP_MILLIS = 10_000L
        private const val PROGRESS_INTERVAL_MILLIS = 500L
    }
}
