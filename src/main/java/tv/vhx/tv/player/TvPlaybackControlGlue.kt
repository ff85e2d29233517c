package tv.vhx.tv.player

import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import androidx.leanback.media.PlaybackGlueHost
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.media.PlayerAdapter
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.RowPresenter

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.OttVideoInfo

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.controllers.UserController
import tv.vhx.extension.debugLog
import tv.vhx.util.Branded
import tv.vhx.video.playback.preferences.PlaybackSpeed

class TvPlaybackControlGlue(
    playerContainer: FrameLayout,
    val listener: Listener,
    val playerAdapter: TvPlayerAdapter
) : PlaybackTransportControlGlue<TvPlayerAdapter>(playerContainer.context, playerAdapter) {

    private val skipPreviousAction = PlaybackControlsRow.SkipPreviousAction(context)
    private val rewindAction = PlaybackControlsRow.RewindAction(context)
    private val fastForwardAction = PlaybackControlsRow.FastForwardAction(context)
    private val skipNextAction = PlaybackControlsRow.SkipNextAction(context)
    private val subtitlesAction = PlaybackControlsRow.ClosedCaptioningAction(
        context,
        VHXApplication.getColor(Branded.focusColor)
    ).apply {
        addKeyCode(KeyEvent.KEYCODE_CAPTIONS) // Allow hardware captions button to affect this action
    }
    private val playbackSpeedAction = object :
        PlaybackControlsRow.MultiAction(R.drawable.tv_playback_speed_icon) {
        init {
            val context = this@TvPlaybackControlGlue.context
            setDrawables(
                PlaybackSpeed.values()
                    .map { context.getDrawable(it.drawableRes) }
                    .toTypedArray()
            )
            setLabels(
                PlaybackSpeed.values()
                    .map { context.getString(it.nameRes) }
                    .toTypedArray()
            )

            // Drawables and labels both follow PlaybackSpeed order, so one index selects both,
            // starting from the saved preference.
            index = PlaybackSpeed.indexOf(VHXApplication.preferences.playbackSpeed.value)
        }
    }

    var suppressShowControls: Boolean = false
        private set

    private var playPauseAction: PlaybackControlsRow.PlayPauseAction? = null
    private var currentSeekProvider: TvPlaybackSeekProvider? = null
    private var currentVideoInfo: OttVideoInfo? = null
    /**
     * Null means no position is saved to restore.
     */
    private var restartPositionInSecs: Long? = null

    private val secondaryActionsAdapter: ArrayObjectAdapter?
        get() = (controlsRow?.secondaryActionsAdapter as? ArrayObjectAdapter)

    val playbackInfo: PlaybackInfo?
        get() = playerAdapter.playbackInfo

    val textTracks: List<TextTrack>?
        get() = playerAdapter.textTracks

    val isDisplayingAd: Boolean
        get() = playerAdapter.isDisplayingAd

    private val adapterCallback = object : TvPlayerAdapter.Callback() {
        override fun onAdFinished(playerAdapter: TvPlayerAdapter) {
            // As when prepared: live media gets no seeking back.
            isSeekEnabled = playbackInfo?.isLive == false && playerAdapter.duration > 0
            seekProvider = currentSeekProvider.takeIf { isSeekEnabled }

            listOf(rewindAction, fastForwardAction, playbackSpeedAction).forEach {
                // Here a null playbackInfo counts as not live, so these actions are enabled.
                it.setEnabled(!(playbackInfo?.isLive ?: false))
            }

            skipPreviousAction.setEnabled(playerAdapter.infoProvider.hasPreviousMedia())
            skipNextAction.setEnabled(playerAdapter.infoProvider.hasNextMedia())
        }

        override fun onAdStarted(playerAdapter: TvPlayerAdapter) {
            // Seeking stays off until onAdFinished restores it.
            seekProvider = null
            isSeekEnabled = false

            listOf(
                skipPreviousAction,
                rewindAction,
                fastForwardAction,
                skipNextAction,
                playbackSpeedAction
            )
                .forEach { it.setEnabled(false) }
        }

        override fun onBufferedPositionChanged(adapter: PlayerAdapter) {
            onUpdateBufferedProgress()
        }

        override fun onBufferingStateChanged(adapter: PlayerAdapter, start: Boolean) {
            (host as? PlaybackGlueHost)?.playerCallback?.onBufferingStateChanged(start)
        }

        override fun onCurrentPositionChanged(adapter: PlayerAdapter) {
            onUpdateProgress()
        }

        override fun onDurationChanged(adapter: PlayerAdapter) {
            onUpdateDuration()
        }

        override fun onError(exception: Exception) {
            listener.onError(exception)
            AnalyticsClient.logPlaybackError()
        }

        override fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter) {
            // Hardware next/previous keys do nothing while the matching action is dimmed, for
            // example during an ad.
            if (skipNextAction.isEnabled()) {
                listener.onNextMediaAction()
            }
        }

        override fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter) {
            if (skipPreviousAction.isEnabled()) {
                // At 10 s or more into non-live media, previous restarts the current item. If
                // playbackInfo is null, isLive == false fails, so it moves to the previous item.
                if (currentPosition >= MINIMUM_TIME_TO_SKIP_TO_PREVIOUS && playbackInfo?.isLive == false) {
                    // Restart this media
                    seekTo(0)
                } else {
                    // Move to the previous media in the list if the current
                    // position is less than 10 seconds or the media is live
                    listener.onPreviousMediaAction()
                }
            }
        }

        override fun onMetadataChanged(adapter: PlayerAdapter) {
            onMetadataChanged()
        }

        override fun onPlayCompleted(adapter: PlayerAdapter) {
            onPlayCompleted()
        }

        override fun onPlayStateChanged(adapter: PlayerAdapter) {
            onPlayStateChanged()
        }

        override fun onPreparedStateChanged(adapter: PlayerAdapter) {
            onPreparedStateChanged()
        }

        override fun onShouldShowLiveNotStartedMessage(
            playerAdapter: TvPlayerAdapter,
            show: Boolean
        ) {
            listener.onShouldShowLiveNotStartedMessage(show)
        }

        override fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter) {
            // If the controls row is not built yet, nothing is done.
            val adapter = secondaryActionsAdapter ?: return

            if (playerAdapter.textTracks.isNullOrEmpty()) {
                adapter.remove(subtitlesAction)
                return
            }

            val selectedTrack =
                VHXApplication.preferences.getSelectedTrack(playerAdapter.textTracks?.toMutableList()
                    ?: listOf())

            playerAdapter.selectTextTrack(selectedTrack)
            // For the closed-captioning action, index 0 is off and 1 is on.
            subtitlesAction.index = if (selectedTrack == null) 0 else 1

            // The action is added at the front only once, so repeated callbacks do not duplicate
            // it.
            if (adapter.indexOf(subtitlesAction) == -1) {
                adapter.add(0, subtitlesAction)
            }
        }
    }

    init {
        // Adapter events reach this glue only after this registration.
        playerAdapter.setCallback(adapterCallback)

        val speed = VHXApplication.preferences.playbackSpeed
        // The saved speed is applied before any playback starts.
        playerAdapter.setPlaybackSpeed(speed.value)
    }

    // An action counts as enabled while its icon is fully opaque
    private fun Action.isEnabled(): Boolean {
        return icon.alpha == 255
    }

    private fun TvPlaybackControlGlue.takeIfInSecondaryRow(action: Action): Action? {
        return secondaryActionsAdapter?.let {
            if (it.indexOf(action) >= 0) action else null
        }
    }

    private fun Action.setEnabled(enabled: Boolean) {
        // The enabled state exists only as icon alpha: 255 means enabled and 80 means dimmed. This
        // must agree with isEnabled(). An icon that is not a Drawable is left unchanged.
        if (isEnabled() == enabled) return

        (icon as? Drawable)?.run {
            alpha = if (enabled) 255 else 80
            // The same drawable is assigned back to the icon after its alpha has changed.
            icon = this
        }
    }

    fun fastForward() {
        if (isSeekEnabled) {
            playerAdapter.fastForward()
        }
    }

    override fun getSubtitle(): CharSequence? {
        return playerAdapter.playbackInfo?.videoDescription
    }

    override fun getTitle(): CharSequence? {
        return playerAdapter.playbackInfo?.videoTitle
    }

    override fun onActionClicked(action: Action?) {
        // Dimmed actions ignore clicks.
        action?.takeIf { it.isEnabled() }?.let {
            when (it) {
                rewindAction -> rewind()
                fastForwardAction -> fastForward()
                // takeIfInSecondaryRow yields null when the action is absent from the row, so
                // these branches match only while the action is shown.
                takeIfInSecondaryRow(subtitlesAction) -> listener.onSubtitlesAction()
                takeIfInSecondaryRow(playbackSpeedAction) -> listener.onPlaybackSpeedAction()
                else -> super.onActionClicked(action)
            }
        }
    }

    override fun onCreatePrimaryActions(primaryActionsAdapter: ArrayObjectAdapter?) {
        primaryActionsAdapter?.run {
            add(skipPreviousAction)
            add(rewindAction)

            super.onCreatePrimaryActions(this)
            // Leanback's super call appends the play/pause action last, so it is read from the
            // final slot. Keep this between rewind and fast-forward, or the cast fails or picks up
            // the wrong action.
            playPauseAction = get(size() - 1) as PlaybackControlsRow.PlayPauseAction

            add(fastForwardAction)
            add(skipNextAction)
        }
    }

    override fun onCreateRowPresenter(): PlaybackRowPresenter {
        return CenteredFocusPlaybackTransportRowPresenter()
    }

    override fun onDetachedFromHost() {
        super.onDetachedFromHost()
        // Every registered player callback is dropped once detached from the host.
        playerCallbacks?.forEach(::removePlayerCallback)
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Keys bound to an action trigger it; while the controls are hidden,
        // left/right seek directly without showing them

        if (event == null) return false

        // Keys bound to an action fire on ACTION_DOWN only. The matching ACTION_UP falls through
        // to the checks below.
        if (event.action == KeyEvent.ACTION_DOWN) {
            controlsRow?.getActionForKeyCode(keyCode)?.let {
                onActionClicked(it)
                return true
            }
        }

        val isRepeat = event.repeatCount > 0
        // While the overlay is shown, or a key is held (repeatCount > 0), leanback handles the
        // key. Only the first press of left/right seeks while the controls are hidden.
        if (host.isControlsOverlayVisible || isRepeat) {
            suppressShowControls = false
            return false
        }

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // The flag stays true from the press until its release.
                    suppressShowControls = true
                    playerAdapter.rewind()
                } else {
                    suppressShowControls = false
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    suppressShowControls = true
                    playerAdapter.fastForward()
                } else {
                    suppressShowControls = false
                }
            }
            else -> return false
        }

        return true
    }

    override fun onPreparedStateChanged() {
        super.onPreparedStateChanged()

        if (playerAdapter.isPrepared) {
            // Seeking needs non-live media with a known positive duration. A null playbackInfo
            // disables it.
            isSeekEnabled = playbackInfo?.isLive == false && playerAdapter.duration > 0
            if (isSeekEnabled) {
                // The provider is kept separately so onAdFinished can restore it after an ad
                // clears seekProvider.
                currentSeekProvider =
                    TvPlaybackSeekProvider(playerAdapter.duration).also { seekProvider = it }
            } else {
                seekProvider = null
            }

            rewindAction.setEnabled(isSeekEnabled)
            fastForwardAction.setEnabled(isSeekEnabled)

            skipPreviousAction.setEnabled(playerAdapter.infoProvider.hasPreviousMedia())
            skipNextAction.setEnabled(playerAdapter.infoProvider.hasNextMedia())
        } else {
            isSeekEnabled = false
            seekProvider = null

            skipPreviousAction.setEnabled(false)
            rewindAction.setEnabled(false)
            fastForwardAction.setEnabled(false)
            skipNextAction.setEnabled(false)
        }
    }

    override fun onUpdateProgress() {
        if (!playerAdapter.isDisplayingAd) {
            super.onUpdateProgress()

            // This is enabled past 10 s into non-live media, where restart is possible, or when a
            // previous item exists.
            val canSkipBackwards =
                currentPosition > MINIMUM_TIME_TO_SKIP_TO_PREVIOUS && playbackInfo?.isLive == false
            skipPreviousAction.setEnabled(canSkipBackwards || playerAdapter.infoProvider.hasPreviousMedia())
            skipNextAction.setEnabled(playerAdapter.infoProvider.hasNextMedia())

            // For non-live media this usually runs only once: after onPreparedStateChanged sets
            // isSeekEnabled, the condition fails. For live media isSeekEnabled stays false, so
            // this repeats on every update while duration > 0.
            if (!isSeekEnabled && playerAdapter.duration > 0) {
                // Somehow, our seek enabled-status is out of sync with the media's;
                // synchronize those two states here
                onPreparedStateChanged()
            }
        }
    }

    fun restorePositionAndStartPlayback(): Disposable? {
        // Returns null and starts nothing unless a video was started and a position is saved.
        return currentVideoInfo
            ?.takeIf { restartPositionInSecs != null }
            ?.run { startPlayback(this) }
    }

    fun rewind() {
        if (isSeekEnabled) {
            playerAdapter.rewind()
        }
    }

    fun savePositionAndStopPlayback() {
        // Seconds are truncated: 12_999 ms is saved as 12. A negative position keeps any
        // previously saved value.
        val positionInSeconds = TimeUnit.MILLISECONDS.toSeconds(currentPosition)
        if (positionInSeconds >= 0L) {
            restartPositionInSecs = positionInSeconds
        }
        // Kept for the user's Continue watching too, as the phone player does.
        currentVideoInfo?.takeIf { positionInSeconds > 0L }?.let { info ->
            UserController.withResumeManager { it.savePosition(info.id, positionInSeconds) }?.subscribe({}, {})
        }

        playerAdapter.stopPlayback()
    }

    fun selectTextTrack(index: Int) {
        val tracks = playerAdapter.textTracks ?: return
        // Any index outside the list, such as -1, selects no track, which turns subtitles off.
        val track = tracks.getOrNull(index)

        // The track's language code is persisted; null is stored when subtitles are off.
        VHXApplication.preferences.textTrackId = track?.languageCode

        playerAdapter.selectTextTrack(track)
        subtitlesAction.index = if (track == null) 0 else 1

        secondaryActionsAdapter?.let { adapter ->
            adapter.indexOf(subtitlesAction)
                .takeIf { it > -1 }
                ?.let { index ->
                    adapter.notifyArrayItemRangeChanged(index, 1)
                }
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        playerAdapter.setPlaybackSpeed(speed)
        playbackSpeedAction.index = PlaybackSpeed.indexOf(speed)

        secondaryActionsAdapter?.let { adapter ->
            adapter.notifyArrayItemRangeChanged(adapter.indexOf(playbackSpeedAction), 1)
        }
    }

    /**
     * [info] with the saved restart position as its play state, else with the signed-in user's saved
     * position; fails when none is saved.
     */
    fun withSavedPlayState(info: OttVideoInfo): OttVideoInfo =
        // Without a saved position this yields null, which fails the Single
        restartPositionInSecs?.let { positionInSecs ->
            info.copy(
                playState = PlayState(
                    info.id,
                    positionInSecs
                )
            )
        } ?: UserController.withResumeManager { it.playState(info.id).blockingGet() }?.let { info.copy(playState = it) }
            ?: throw NoSuchElementException("No saved play position")

    fun startPlayback(
        ottVideoInfo: OttVideoInfo,
        block: (PlaybackInfo.Builder.() -> Unit)? = null
    ): Disposable {
        // With no saved position the callable returns null. RxJava turns that into an error, and
        // onErrorReturn then falls back to the video as given.
        return Single
            .fromCallable<OttVideoInfo>(TvPlaybackControlGlueCallable(this, ottVideoInfo))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            // If there was a problem restoring a play-state, ignore it by using the provided video
            .onErrorReturn(TvPlaybackControlGlueErrorFunction(ottVideoInfo))
            .subscribe(TvPlaybackControlGlueBiConsumer { info, _ ->
                // The error function above always gives a video, so info is never null here.
                val updatedOttVideoInfo = info!!
                restartPositionInSecs = null
                currentVideoInfo = updatedOttVideoInfo

                // Live videos show no speed control. For other videos the action is appended once.
                if (updatedOttVideoInfo.isLiveVideo) {
                    secondaryActionsAdapter?.remove(playbackSpeedAction)
                } else {
                    secondaryActionsAdapter?.run {
                        if (indexOf(playbackSpeedAction) == -1) {
                            add(playbackSpeedAction)
                        }
                    }
                }

                playerAdapter.startPlayback(updatedOttVideoInfo, block)
            })
    }

    inner class CenteredFocusPlaybackTransportRowPresenter : PlaybackTransportRowPresenter() {
        init {
            try {
                // Reflection reaches leanback's private control-bar presenter to centre the
                // default focus. Any failure, including a null field, is caught and logged, and
                // leanback's default focus is kept.
                val field = this::class.java.superclass?.getDeclaredField("mPlaybackControlsPresenter")?.apply {
                    isAccessible = true
                }

                val method = Class
                    .forName("androidx.leanback.widget.ControlBarPresenter")
                    .getDeclaredMethod("setDefaultFocusToMiddle", Boolean::class.javaPrimitiveType)
                    .also {
                        it.isAccessible = true
                    }

                method.invoke(field?.get(this), true)
            } catch (e: Exception) {
                debugLog("Unable to center focus", e)
            }

            setDescriptionPresenter(object : AbstractDetailsDescriptionPresenter() {
                override fun onBindDescription(vh: AbstractDetailsDescriptionPresenter.ViewHolder, item: Any) {
                    vh.title.text = this@TvPlaybackControlGlue.getTitle()
                    vh.subtitle.text = this@TvPlaybackControlGlue.getSubtitle()
                }
            })
        }

        override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
            super.onBindRowViewHolder(vh, item)

            // Both branches set visibility explicitly, so a view bound earlier for live media gets
            // its progress and times shown again.
            if (playbackInfo?.isLive == true) {
                vh.view.findViewById<View>(R.id.playback_progress)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.current_time)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.total_time)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.separate_time)?.visibility = View.GONE
            } else {
                vh.view.findViewById<View>(R.id.playback_progress)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.current_time)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.total_time)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.separate_time)?.visibility = View.VISIBLE
            }

            // Key events reach onKey only while the row is bound. Unbinding clears the listener.
            vh.setOnKeyListener(this@TvPlaybackControlGlue)
        }

        override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
            super.onUnbindRowViewHolder(vh)

            vh.setOnKeyListener(null)
        }
    }

    interface Listener {
        fun onError(exception: Exception)
        fun onNextMediaAction()
        fun onPlaybackSpeedAction()
        fun onPreviousMediaAction()
        fun onShouldShowLiveNotStartedMessage(show: Boolean)
        fun onSubtitlesAction()
    }

    companion object {
        /**
         * This is the threshold for restart-versus-previous: 10_000 ms equals 10 s.
         */
        private const val MINIMUM_TIME_TO_SKIP_TO_PREVIOUS = 10_000L // milliseconds
    }
}
