/*
 * Draws the phone and tablet player in three stacked layers built in code: the video container, a
 * controls overlay, and a centered message line. The overlay has a center row of transport
 * buttons, a top-end row for subtitles, settings and cast, and a bottom row for time, seek bar and
 * fullscreen. setState redraws everything from one State, so repeated calls with the same state
 * give the same screen. Button presses and the end of a seek drag go to the ControlsListener, if
 * one is set.
 */
package tv.vhx.video.player

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.mediarouter.app.MediaRouteButton
import tv.vhx.R
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The phone/tablet player: the video ([videoContainer], where the player draws) under the
 * controls overlay ([controlsContainer]: play/pause, seek, skip, subtitles, settings, cast,
 * fullscreen), and a message line (error, live event status, next video). It shows a [State]
 * and reports the user's presses to its [ControlsListener].
 */
class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * PLAYING is the only state that shows the pause icon; every other state shows play.
     */
    enum class PlaybackState { IDLE, READY, PLAYING, PAUSED, ENDED }

    /** The next video of continuous playback and the seconds before it starts. */
    data class ContinuousPopupInfo(val nextVideoTitle: String, val secondsRemaining: Int)

    /**
     * All times are in milliseconds.
     */
    data class State(
        val playbackState: PlaybackState = PlaybackState.IDLE,
        val showHUD: Boolean = true,
        val isFullscreen: Boolean = false,
        /** The controls offered, each with whether it is enabled. */
        val actions: Map<PlayerAdapter.Action, Boolean> = emptyMap(),
        val isLive: Boolean = false,
        val positionMillis: Long = 0L,
        val durationMillis: Long = 0L,
        val bufferedMillis: Long = 0L,
        val error: String? = null,
        val liveEventMessage: String? = null,
        val continuousPopupInfo: ContinuousPopupInfo? = null
    )

    interface ControlsListener {
        fun onPlayPausePressed()
        fun onRewindPressed()
        fun onForwardPressed()
        fun onSkipNextPressed()
        fun onSkipPreviousPressed()
        fun onFullscreenPressed()
        fun onSubtitlesPressed()
        fun onSettingsPressed()
        fun onSeekStarted()
        fun onSeekFinished(positionMillis: Long)
    }

    /**
     * Presses and drags are ignored while this is null.
     */
    private var controlsListener: ControlsListener? = null

    val videoContainer = FrameLayout(context).apply {
        id = R.id.player_video_container
        setBackgroundColor(Color.BLACK)
    }

    val controlsContainer = FrameLayout(context).apply {
        id = R.id.player_controls_container
        setBackgroundColor(0x66000000)
    }

    /**
     * Public so the glue can give it the route selector and set it up with the player.
     */
    val castMediaButton = MediaRouteButton(context).apply { id = R.id.player_cast_button }

    /**
     * Each press calls the matching listener method on whichever listener is current at the time
     * of the click.
     */
    private val skipPreviousButton = button(R.id.player_skip_previous, android.R.drawable.ic_media_previous, R.string.video_player_skip_previous_text) { onSkipPreviousPressed() }
    private val rewindButton = button(R.id.player_rewind, android.R.drawable.ic_media_rew, R.string.video_player_rewind_text) { onRewindPressed() }
    private val playPauseButton = button(R.id.player_play_pause, android.R.drawable.ic_media_play, R.string.video_player_play_pause_text) { onPlayPausePressed() }
    private val forwardButton = button(R.id.player_forward, android.R.drawable.ic_media_ff, R.string.video_player_forward_text) { onForwardPressed() }
    private val skipNextButton = button(R.id.player_skip_next, android.R.drawable.ic_media_next, R.string.video_player_skip_next_text) { onSkipNextPressed() }
    private val subtitlesButton = button(R.id.player_subtitles, android.R.drawable.ic_menu_sort_alphabetically, R.string.video_player_subtitles_text) { onSubtitlesPressed() }
    private val settingsButton = button(R.id.player_settings, android.R.drawable.ic_menu_preferences, R.string.video_player_settings_text) { onSettingsPressed() }
    private val fullscreenButton = button(R.id.player_fullscreen, android.R.drawable.ic_menu_crop, R.string.video_player_fullscreen_text) { onFullscreenPressed() }

    private val timeView = TextView(context).apply {
        id = R.id.player_time
        setTextColor(Color.WHITE)
    }

    private val seekBar = SeekBar(context).apply {
        id = R.id.player_seek_bar
        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress changes during a drag are ignored, so a seek is reported once, when the
            // finger lifts.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                controlsListener?.onSeekStarted()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The progress is in milliseconds because the bar's max is set to the duration in
                // milliseconds.
                controlsListener?.onSeekFinished(seekBar.progress.toLong())
            }
        })
    }

    private val messageView = TextView(context).apply {
        id = R.id.player_message
        setTextColor(Color.WHITE)
        setBackgroundColor(0x99000000.toInt())
        gravity = Gravity.CENTER
        // Hidden until setState has a message to show.
        isVisible = false
    }

    init {
        val wrap = LayoutParams.WRAP_CONTENT
        addView(videoContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The transport row sits at the center of the overlay.
        controlsContainer.addView(
            row(skipPreviousButton, rewindButton, playPauseButton, forwardButton, skipNextButton),
            LayoutParams(wrap, wrap, Gravity.CENTER)
        )
        controlsContainer.addView(row(subtitlesButton, settingsButton, castMediaButton), LayoutParams(wrap, wrap, Gravity.TOP or Gravity.END))
        controlsContainer.addView(
            row(timeView).apply {
                // A width of 0 with weight 1 lets the seek bar fill the space between the time
                // text and the fullscreen button.
                addView(seekBar, LinearLayout.LayoutParams(0, wrap, 1f))
                addView(fullscreenButton)
            },
            LayoutParams(LayoutParams.MATCH_PARENT, wrap, Gravity.BOTTOM)
        )
        // Children added later draw on top, so the message shows over the controls, and the
        // controls over the video.
        addView(controlsContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(messageView, LayoutParams(LayoutParams.MATCH_PARENT, wrap, Gravity.CENTER))
    }

    fun setPlayerControlsListener(listener: ControlsListener?) {
        controlsListener = listener
    }

    fun setState(state: State) {
        // Hiding the HUD hides every control, including the cast and settings buttons.
        controlsContainer.isVisible = state.showHUD
        playPauseButton.setImageResource(
            if (state.playbackState == PlaybackState.PLAYING) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
        // A button shows only when its action is present, and it is enabled and fully opaque only
        // when its flag is true; a false flag leaves the button visible at 40% alpha.
        mapOf(
            PlayerAdapter.Action.PlayPause to playPauseButton,
            PlayerAdapter.Action.Rewind to rewindButton,
            PlayerAdapter.Action.Forward to forwardButton,
            PlayerAdapter.Action.SkipNext to skipNextButton,
            PlayerAdapter.Action.SkipPrevious to skipPreviousButton,
            PlayerAdapter.Action.Subtitles to subtitlesButton,
            PlayerAdapter.Action.FullScreen to fullscreenButton
        ).forEach { (action, button) ->
            button.isVisible = action in state.actions
            button.isEnabled = state.actions[action] == true
            button.alpha = if (button.isEnabled) 1f else 0.4f
        }
        // Cast depends only on the action being present, not on its flag.
        castMediaButton.isVisible = PlayerAdapter.Action.ChromeCast in state.actions
        // Speed and quality are offered whenever more than play/pause is.
        settingsButton.isVisible = state.actions.size > 1

        // The seek bar follows the Forward flag, which the glue derives from isSeekEnabled.
        val canSeek = state.actions[PlayerAdapter.Action.Forward] == true
        seekBar.isVisible = !state.isLive
        seekBar.isEnabled = canSeek
        // SeekBar takes Int values, so negative times become 0 and anything above Int.MAX_VALUE
        // milliseconds (about 24.8 days) is capped.
        seekBar.max = state.durationMillis.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        seekBar.secondaryProgress = state.bufferedMillis.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        // Progress is not moved while the bar is pressed, so the periodic refreshes do not pull
        // the thumb from under the finger.
        if (!seekBar.isPressed) seekBar.progress = state.positionMillis.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        // Live streams show the live text in place of position and duration.
        timeView.text = if (state.isLive) {
            context.getString(R.string.video_player_live_text)
        } else {
            "${formatTime(state.positionMillis)} / ${formatTime(state.durationMillis)}"
        }

        // Only one message shows at a time: an error comes before the live event message, and that
        // comes before the up-next popup.
        val message = state.error ?: state.liveEventMessage
            ?: state.continuousPopupInfo?.let { context.getString(R.string.video_player_up_next_text, it.nextVideoTitle) }
        messageView.text = message
        messageView.isVisible = message != null
    }

    /**
     * onPress is a ControlsListener extension, so each button names just the method to call.
     */
    private fun button(@IdRes id: Int, @DrawableRes icon: Int, @StringRes label: Int, onPress: ControlsListener.() -> Unit) =
        ImageButton(context).apply {
            this.id = id
            setImageResource(icon)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = context.getString(label)
            setOnClickListener { controlsListener?.onPress() }
        }

    private fun row(vararg views: View) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        // The views are laid out horizontally, in the order given, with default sizes.
        views.forEach { addView(it) }
    }

    private fun formatTime(millis: Long): String {
        // Minutes are not wrapped into hours: 125000 ms gives 2:05, 3725000 ms gives 62:05, and
        // negative values give 0:00.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis.coerceAtLeast(0L))
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }
}
