/*
 * Binds paged season options into Android's one-line list rows. Each bind sets the title, marks
 * the current season and sets the tap listener. The diff callback matches rows by id and rebinds
 * them when equals finds a change.
 */
package tv.vhx.collection.season

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * The season rows of [SeasonSelectionDialog]; the current season is bold and marked selected. A tap
 * calls [onSeasonOptionSelected].
 */
class SeasonOptionsAdapter(
        private val onSeasonOptionSelected: (SeasonSelectionDialog.SeasonOption) -> Unit
) : PagingDataAdapter<SeasonSelectionDialog.SeasonOption, SeasonOptionsAdapter.ViewHolder>(DIFF) {

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        /**
         * getItem gives null for a placeholder whose page isn't loaded yet; such a row is left
         * unbound.
         */
        val option = getItem(position) ?: return
        holder.textView.text = option.title
        holder.textView.setTypeface(null, if (option.selected) Typeface.BOLD else Typeface.NORMAL)
        /**
         * Sets the selected state as well as bold, so a state-based background can also mark the
         * current season.
         */
        holder.textView.isSelected = option.selected
        /**
         * The listener is set again on every bind, so a recycled row reports the option it now
         * shows.
         */
        holder.textView.setOnClickListener { onSeasonOptionSelected(option) }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<SeasonSelectionDialog.SeasonOption>() {
            // Rows with the same id are the same season, so a change of the selected flag rebinds
            // that row instead of replacing it.
            override fun areItemsTheSame(a: SeasonSelectionDialog.SeasonOption, b: SeasonSelectionDialog.SeasonOption) = a.id == b.id
            override fun areContentsTheSame(a: SeasonSelectionDialog.SeasonOption, b: SeasonSelectionDialog.SeasonOption) = a == b
        }
    }
}
