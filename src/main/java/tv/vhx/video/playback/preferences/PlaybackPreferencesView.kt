/*
 * Shows one settings section as a vertical LinearLayout built in code: a 1-pixel divider, a title,
 * and a RecyclerView backed by the public adapter. setState applies a State in a single call. It
 * toggles the divider, sets the title, and hands the options, as a list, to the adapter along with
 * the selection callback. Callers reach the adapter directly to set the checked position.
 */
package tv.vhx.video.playback.preferences

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.tv.home.settings.Preference

/** One section of playback settings: a title over a list of options to choose one of. */
class PlaybackPreferencesView(context: Context) : LinearLayout(context) {

    /**
     * The callback receives the chosen option and its position in the list.
     */
    data class State(
        val sectionTitle: String,
        val shouldShowTopDivider: Boolean,
        val preferences: Set<Preference.ListPreference.Option<*>>,
        val onPreferenceSelectedCallback: (Preference.ListPreference.Option<*>, Int) -> Unit
    )

    val adapter = PlaybackPreferencesAdapter()

    /**
     * Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px.
     */
    private val padding = (16 * resources.displayMetrics.density).toInt()

    private val divider = View(context).apply { setBackgroundColor(Color.LTGRAY) }

    private val titleView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // The bottom padding is half the other sides, which is 16 px at density 2.0.
        setPadding(padding, padding, padding, padding / 2)
    }

    init {
        orientation = VERTICAL
        // The divider height is 1 raw pixel, not 1 dp.
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, 1))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // With WRAP_CONTENT height, the list is as tall as its rows instead of scrolling inside
        // the section.
        addView(RecyclerView(context).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setState(state: State) {
        divider.isVisible = state.shouldShowTopDivider
        titleView.text = state.sectionTitle
        // The options are passed in the set's iteration order; for a set made with Kotlin's toSet,
        // as the dialog does, that is insertion order.
        adapter.setOptions(state.preferences.toList(), state.onPreferenceSelectedCallback)
    }
}
