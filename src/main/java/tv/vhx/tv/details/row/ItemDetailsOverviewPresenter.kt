/*
 * Builds the whole overview layout in code once per view holder, then fills it on each bind from
 * the row's current fields. The host rebinds the same row as call to actions, My List state and
 * live status arrive. Each bind therefore rebuilds the button line and keeps focus on it when it
 * had focus. Clicks only forward to the two lambdas passed in.
 */
package tv.vhx.tv.details.row

import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.RowPresenter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import tv.vhx.R
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.util.imaging.loadImage

/**
 * Draws [ItemDetailsOverviewRow]: art on the left; a video's parent, title, live state, description and a line of
 * buttons (the call to actions, then My List) on the right.
 */
class ItemDetailsOverviewPresenter(
    private val onCallToActionClicked: (CallToAction) -> Unit,
    private val onMyListClicked: () -> Unit
) : RowPresenter() {

    init {
        // No header and no select dimming: the overview stands alone at the top of the details
        // screen.
        headerPresenter = null
        selectEffectEnabled = false
    }

    private class ViewHolder(
        view: LinearLayout,
        val image: ImageView,
        val parent: TextView,
        val title: TextView,
        val live: TextView,
        val description: TextView,
        val actions: LinearLayout
    ) : RowPresenter.ViewHolder(view)

    override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder {
        val context = parent.context
        val density = context.resources.displayMetrics.density
        /**
         * Converts dp to pixels by truncation: at density 2.0, dp(400) is 800 px; at 1.5, dp(225)
         * is 337 px.
         */
        fun dp(value: Int) = (value * density).toInt()
        val image = ImageView(context).apply {
            id = R.id.tv_details_image
            scaleType = ImageView.ScaleType.CENTER_CROP
            // 400 by 225 dp is a 16:9 box, matching the 16:9 thumbnail loaded into it.
            layoutParams = LinearLayout.LayoutParams(dp(400), dp(225))
        }
        val parentTitle = TextView(context).apply { textSize = 16f }
        val title = TextView(context).apply { id = R.id.tv_details_title; textSize = 30f }
        val live = TextView(context).apply { id = R.id.tv_details_live; textSize = 14f }
        val description = TextView(context).apply { id = R.id.tv_details_description; textSize = 16f; maxLines = 5 }
        val actions = LinearLayout(context).apply { id = R.id.tv_details_actions; orientation = LinearLayout.HORIZONTAL }
        val info = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(32), 0, 0, 0)
            addView(parentTitle)
            addView(title)
            addView(live)
            addView(description)
            addView(actions)
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            setPadding(dp(48), dp(48), dp(48), dp(24))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(image)
            addView(info)
        }
        return ViewHolder(root, image, parentTitle, title, live, description, actions)
    }

    override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
        super.onBindRowViewHolder(vh, item)
        val holder = vh as ViewHolder
        val row = item as ItemDetailsOverviewRow
        val ottItem = row.itemContext.item
        holder.parent.text = row.parentTitle
        holder.title.text = ottItem.title
        holder.description.text = ottItem.description
        holder.image.loadImage(ottItem.thumbnails?.aspectRatio16by9?.source)
        val liveStatus = row.liveStatus
        // A started event shows live now even if it also reports ended; a null status clears the
        // line.
        holder.live.text = when {
            liveStatus == null -> null
            liveStatus.isStarted -> holder.live.context.getString(R.string.tv_details_live_now)
            liveStatus.isEnded -> holder.live.context.getString(R.string.tv_details_live_ended)
            // The scheduled time (ISO 8601, e.g. 2027-01-10T18:00:00Z) as a local date and time
            else -> liveStatus.scheduledAt?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).parse(it)) }
        }
        // Read before removeAllViews, since removing the focused button takes focus out of the
        // line.
        val hadFocus = holder.actions.hasFocus()
        holder.actions.removeAllViews()
        row.ctas.forEach { cta ->
            holder.actions.addView(button(holder, holder.actions.context.getString(cta.titleRes)) { onCallToActionClicked(cta) })
        }
        // A null My List state hides the button; true offers removal and false offers adding.
        row.isOnMyList?.let { onList ->
            val text = if (onList) R.string.tv_details_my_list_remove else R.string.tv_details_my_list_add
            holder.actions.addView(button(holder, holder.actions.context.getString(text)) { onMyListClicked() }.apply { id = R.id.tv_details_my_list })
        }
        // Focus returns to the first button, not the one that had it. After toggling My List, for
        // example, focus lands on the first call to action if there is one.
        if (hadFocus) holder.actions.getChildAt(0)?.requestFocus()
    }

    /**
     * Each button is focusable so D-pad navigation reaches it; its click runs the given lambda.
     */
    private fun button(holder: ViewHolder, text: String, onClick: () -> Unit) = Button(holder.actions.context).apply {
        this.text = text
        isFocusable = true
        setOnClickListener { onClick() }
    }
}
