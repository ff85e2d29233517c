/*
 * Draws an item's title row from a State. A vertical column fills the space on the left with the
 * title, the subtitle and a horizontal row of metadata labels, and the options button sits on the
 * right. Presses become State.Action values passed to the state's action callback. render rebinds
 * every listener and rebuilds the metadata labels each time, so presses always use the latest
 * State.
 */
package tv.vhx.ui.item.header

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.ui.StatefulView
import tv.vhx.ui.item.ItemContext

/**
 * The title row of an item's details: title, optional subtitle (its parent, pressable) and an
 * options button.
 */
class ItemHeaderView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
) : LinearLayout(context, attrs), StatefulView<ItemHeaderView.State> {

    /**
     * Only title is required. With the defaults the subtitle is hidden, no metadata is shown and
     * the empty action ignores presses.
     */
    data class State(
            val title: String,
            val subtitle: String? = null,
            val reference: ItemContext<*>? = null,
            val metadata: List<SearchableMetadata> = emptyList(),
            val action: (Action) -> Unit = {},
    ) {
        sealed class Action {
            /** The subtitle's item (e.g. the series of an episode) was pressed. */
            data class ItemReferenceSelected(val itemContext: ItemContext<*>) : Action()
            data class MetadataSelected(val metadata: SearchableMetadata) : Action()
            /**
             * Raised by the options button; it carries no data, and the receiver decides what to
             * offer.
             */
            object OptionsSelected : Action()
        }
    }

    private val titleView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f) }
    private val subtitleView = TextView(context)
    private val metadataView = LinearLayout(context)
    private val optionsButton = ImageButton(context).apply {
        setImageResource(R.drawable.ic_more_options)
        contentDescription = context.getString(R.string.list_item_options_description)
        // Resource 0 clears the button's default background, leaving only the icon.
        setBackgroundResource(0)
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(titleView)
            addView(subtitleView)
            addView(metadataView)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(optionsButton)
    }

    override fun render(state: State) {
        titleView.text = state.title
        subtitleView.text = state.subtitle
        // Both null and "" hide the subtitle, so no empty row takes up space.
        subtitleView.visibility = if (state.subtitle.isNullOrEmpty()) GONE else VISIBLE
        // When reference is null, pressing the subtitle does nothing, even if it is visible.
        subtitleView.setOnClickListener { state.reference?.let { state.action(State.Action.ItemReferenceSelected(it)) } }
        // Cleared before refilling so that re-renders don't accumulate labels.
        metadataView.removeAllViews()
        state.metadata.forEach { metadata ->
            metadataView.addView(TextView(context).apply {
                text = metadata.queryValue
                // Raw pixels, not dp: 24 px of space after each label.
                setPadding(0, 0, 24, 0)
                setOnClickListener { state.action(State.Action.MetadataSelected(metadata)) }
            })
        }
        optionsButton.setOnClickListener { state.action(State.Action.OptionsSelected) }
    }
}
