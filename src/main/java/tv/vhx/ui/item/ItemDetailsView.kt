/*
 * Lays out an item's details top to bottom in an order fixed once in init, then redraws all of it
 * from one immutable State in render. The view keeps none of the user's choices itself. The expand
 * button and each metadata entry only report an Action through the state's callback, and the
 * caller answers with a new State (for example a flipped ExpandState) and renders again. Child
 * views are created once, and only the metadata rows are rebuilt on each render.
 */
package tv.vhx.ui.item

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Tag
import tv.vhx.R
import tv.vhx.ui.StatefulView
import tv.vhx.ui.item.action.CallToActionContainer
import tv.vhx.ui.item.header.ItemHeaderView

/**
 * The details section of an item: header, call to action buttons, description (collapsible) and
 * its cast, crew and tags, each pressable to search for it.
 */
class ItemDetailsView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
) : LinearLayout(context, attrs), StatefulView<ItemDetailsView.State> {

    /**
     * Holds everything render needs. Every press in this view goes to action, and each render
     * attaches new listeners that capture this state, so a press always reaches the callback of
     * the state last rendered.
     */
    data class State(
            val headerState: ItemHeaderView.State,
            val description: CharSequence,
            val expandState: ExpandState,
            val cast: List<CastMember>,
            val crew: List<CrewMember>,
            val tags: List<Tag>,
            val callToActionContainerState: CallToActionContainer.State = CallToActionContainer.State(emptyList()),
            val action: (Action) -> Unit,
    ) {
        /**
         * Collapsed caps the description at COLLAPSED_LINES and labels the button "more". Expanded
         * shows every line and labels it "less". AlwaysExpanded shows every line and hides the
         * button.
         */
        enum class ExpandState { Collapsed, Expanded, AlwaysExpanded }

        sealed class Action {
            data class MetadataSelected(val searchableMetadata: SearchableMetadata) : Action()
            /**
             * Carries the state at the time of the press, so the handler can choose the next one,
             * for example Collapsed to Expanded.
             */
            data class ExpandButtonPressed(val currentState: ExpandState) : Action()
        }
    }

    private val headerView = ItemHeaderView(context)
    private val callToActionContainer = CallToActionContainer(context)
    private val descriptionView = TextView(context)
    /**
     * Passing the borderless style attribute as the default style gives a flat text button.
     */
    private val expandButton = Button(context, null, android.R.attr.borderlessButtonStyle)
    private val metadataView = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
        // Pads the top and sides only; the bottom padding is 0.
        setPadding(padding, padding, padding, 0)
        // The order of these addView calls is the order on screen, from top to bottom.
        addView(headerView)
        addView(callToActionContainer)
        addView(descriptionView)
        addView(expandButton)
        addView(metadataView)
    }

    override fun render(state: State) {
        headerView.render(state.headerState)
        callToActionContainer.render(state.callToActionContainerState)
        descriptionView.text = state.description
        descriptionView.maxLines = if (state.expandState == State.ExpandState.Collapsed) COLLAPSED_LINES else Int.MAX_VALUE
        expandButton.visibility = if (state.expandState == State.ExpandState.AlwaysExpanded) GONE else VISIBLE
        expandButton.setText(if (state.expandState == State.ExpandState.Collapsed) R.string.item_details_more else R.string.item_details_less)
        // The listener captures this render's expandState, so the value reported always matches
        // the label the user sees.
        expandButton.setOnClickListener { state.action(State.Action.ExpandButtonPressed(state.expandState)) }

        // Cleared first so that repeated renders replace the rows instead of adding duplicates
        // under the old ones.
        metadataView.removeAllViews()
        addMetadataRow(R.string.item_details_cast, state.cast, state)
        addMetadataRow(R.string.item_details_crew, state.crew, state)
        addMetadataRow(R.string.item_details_tags, state.tags, state)
    }

    private fun addMetadataRow(labelRes: Int, metadata: List<SearchableMetadata>, state: State) {
        // An empty list adds neither the label nor any entries, so a section with no entries
        // disappears entirely.
        if (metadata.isEmpty()) return
        metadataView.addView(TextView(context).apply { setText(labelRes) })
        metadata.forEach { entry ->
            metadataView.addView(TextView(context).apply {
                text = entry.queryValue
                // The padding is in raw pixels, not dp.
                setPadding(0, 8, 0, 8)
                setOnClickListener { state.action(State.Action.MetadataSelected(entry)) }
            })
        }
    }

    private companion object {
        const val COLLAPSED_LINES = 3
    }
}
