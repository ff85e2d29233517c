/*
 * Shows a bottom sheet for picking a subtitle track or turning subtitles off. The card view adds a
 * preferences view with a generated id, which onViewCreated uses to find it again. onViewCreated
 * fills that view with a leading "None" row plus one row per distinct track label, then highlights
 * the current track. Choosing a row moves the highlight and passes the choice to the playback glue
 * of a view model scoped to the parent fragment, so the dialog must be shown as a child fragment.
 */
package tv.vhx.video.playback.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.valrebex.player.core.TextTrack
import tv.vhx.R
import tv.vhx.tv.home.settings.Preference
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment
import tv.vhx.video.VideoDetailsViewModel

class SubtitlesDialog : RoundedBottomSheetDialogFragment() {
    private val model: VideoDetailsViewModel by viewModels({ requireParentFragment() })
    /**
     * Zero means no preferences view was added, because generated ids are never zero.
     */
    private var playbackPreferencesViewId = 0

    override fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        inflater.inflate(R.layout.dialog_playback_settings, container, true).also { dialogView ->
            (dialogView as? ViewGroup)?.addView(PlaybackPreferencesView(dialogView.context).apply {
                playbackPreferencesViewId = ViewCompat.generateViewId().also { id = it }
            })
        }
    }

    override fun onStart() {
        super.onStart()

        // To make the sliding panel appear instantly fully expanded
        BottomSheetBehavior.from(requireView().parent as View).state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set in onCreateCardView; nothing to do if the preferences view was not created
        if (playbackPreferencesViewId == 0) {
            return
        }

        // Example: tracks A(id 1), B(id 2), a(id 3) give rows None, A, B. If the selected track is
        // id 3, the id lookup fails and the case-insensitive label match finds index 0, so the
        // highlighted row is 1. With no selection the result is -1 + 1 = 0, the "None" row.
        view.findViewById<PlaybackPreferencesView>(playbackPreferencesViewId).apply {
            val playerAdapter = model.playbackControlGlue.playerAdapter
            val availableTextTracks = playerAdapter.textTracks
            val selectedTextTrack = playerAdapter.selectedTextTrack

            // The state is set before selectedIndex so that the index refers to the rows just
            // built.
            setState(buildState(preferencesViewAdapter = adapter, availableTextTracks = availableTextTracks))

            // Identify position of current text track, by id or else by label, and apply to adapter.
            adapter.selectedIndex = availableTextTracks.distinctBy { it.label } // Same rows as the options
                .let { textTracks ->
                    selectedTextTrack?.let { selectedTrack ->
                        textTracks.indexOfFirst { it.id == selectedTrack.id }.takeIf { it != -1 }
                            ?: textTracks.indexOfFirst { it.label.equals(selectedTrack.label, ignoreCase = true) }
                    } ?: -1
                }
                .let { it + 1 } // Index adjustment for "None" option
        }
    }

    private fun buildState(
        preferencesViewAdapter: PlaybackPreferencesAdapter,
        availableTextTracks: List<TextTrack>
    ): PlaybackPreferencesView.State {
        // mutableSetOf keeps insertion order, so "None" stays at position 0, which matches the +1
        // offset in onViewCreated.
        val options = mutableSetOf<Preference.ListPreference.Option<*>>().apply {
            // "None" option
            Preference.ListPreference.Option(requireContext().getString(R.string.video_player_dialog_select_subtitle_disable_option_text), "", { null }) {
                model.playbackControlGlue.onTextTrackSelected(null)
            }.let {
                add(it)
            }

            // Options for each text track
            availableTextTracks
                .map { track ->
                    Preference.ListPreference.Option(track.label, "", { track }) {
                        model.playbackControlGlue.onTextTrackSelected(track)
                    }
                }
                .distinctBy { it.name } // Drop options with duplicate names
                .let {
                    addAll(it)
                }
        }

        // On selection the highlight moves first, then setValue runs the option's action, which
        // hands the track or null to onTextTrackSelected.
        return PlaybackPreferencesView.State(
            sectionTitle = requireContext().getString(R.string.settings_option_video_closed_captions_text),
            shouldShowTopDivider = false,
            preferences = options.toSet(),
            onPreferenceSelectedCallback = { preference, position ->
                preferencesViewAdapter.selectedIndex = position
                preference.setValue()
            }
        )
    }

    companion object {
        const val TAG = "tv.vhx.video.playback.preferences.SubtitlesDialog"
    }
}
