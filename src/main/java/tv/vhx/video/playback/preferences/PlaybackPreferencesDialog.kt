/*
 * Builds the player's settings sheet from the parent fragment's VideoDetailsViewModel, using the
 * player adapter held by its playback glue. It adds a speed section unless the stream is live,
 * then always a quality section, each one a PlaybackPreferencesView made by section. Choosing an
 * option first moves the check mark in that section's adapter, then runs the option's action,
 * which writes to the player and, for speed, to the saved preference. onStart opens the sheet
 * fully expanded.
 */
package tv.vhx.video.playback.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.tv.home.settings.Preference
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment
import tv.vhx.video.VideoDetailsViewModel

/**
 * The phone player's settings sheet: playback speed (not for live streams, which play at 1x) and
 * video quality. A choice applies at once; the speed is also saved as the preference.
 */
class PlaybackPreferencesDialog : RoundedBottomSheetDialogFragment() {

    /** Shares the VideoDetailsViewModel of the parent fragment, which shows this dialog. */
    private val model: VideoDetailsViewModel by viewModels({ requireParentFragment() })

    override fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        // Inflating with attachToRoot true returns the container itself, so the sections' parent
        // has to be looked up inside it.
        val content = inflater.inflate(R.layout.dialog_playback_settings, container, true)
            .findViewById<ViewGroup>(R.id.playback_settings_container)
        val playerAdapter = model.playbackControlGlue.playerAdapter

        // Live streams get no speed section, so the quality section becomes the first one.
        if (!playerAdapter.isLive) {
            val speeds = PlaybackSpeed.values()
            // PlaybackSpeed.indexOf falls back to X1 when the saved speed is not one of the enum's
            // values; for example, a saved 1.1f checks index 2.
            content.addView(section(
                title = getString(R.string.video_player_dialog_playback_speed_title_text),
                names = speeds.map { getString(it.nameRes) },
                selectedIndex = PlaybackSpeed.indexOf(VHXApplication.preferences.playbackSpeed.value),
                showTopDivider = false
            ) { index ->
                VHXApplication.preferences.playbackSpeed = speeds[index]
                // The speed is saved first and then applied to the running player, so it takes
                // effect without reopening the video.
                playerAdapter.setPlaybackSpeed(speeds[index].value)
            })
        }

        // A quality with no maxVideoHeight gets the auto label; the others get the height
        // formatted into the height text.
        val qualities = StreamQuality.values()
        // The selected index is -1 when no quality's height equals the player's current
        // maxVideoHeight.
        content.addView(section(
            title = getString(R.string.video_player_dialog_quality_title_text),
            names = qualities.map { quality ->
                quality.maxVideoHeight?.let { getString(R.string.video_player_quality_height_text, it) }
                    ?: getString(R.string.video_player_quality_auto_text)
            },
            selectedIndex = qualities.indexOfFirst { it.maxVideoHeight == VHXApplication.player.maxVideoHeight },
            showTopDivider = !playerAdapter.isLive
        ) { index -> playerAdapter.changeStreamQuality(qualities[index]) })
    }

    override fun onStart() {
        super.onStart()
        // The fragment view's parent is the sheet that carries the BottomSheetBehavior; expanding
        // it shows both sections without dragging.
        BottomSheetBehavior.from(requireView().parent as View).state = BottomSheetBehavior.STATE_EXPANDED
    }

    /** A section whose option at a position, when chosen, gets checked and runs [onSelect]. */
    private fun section(
        title: String,
        names: List<String>,
        selectedIndex: Int,
        showTopDivider: Boolean,
        onSelect: (Int) -> Unit
    ) = PlaybackPreferencesView(requireContext()).apply {
        // Each option's value is its own position, and its trailing action calls onSelect with
        // that same position.
        val options = names.mapIndexed { index, name ->
            Preference.ListPreference.Option(name, "", { index }) { onSelect(index) }
        }
        // The check mark moves before the option's setValue runs.
        setState(PlaybackPreferencesView.State(title, showTopDivider, options.toSet()) { option, position ->
            adapter.selectedIndex = position
            option.setValue()
        })
        // The current value is checked after setState, once the adapter holds the new options.
        adapter.selectedIndex = selectedIndex
    }
}
