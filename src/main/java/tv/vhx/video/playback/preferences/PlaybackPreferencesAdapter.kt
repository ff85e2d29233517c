package tv.vhx.video.playback.preferences

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.tv.home.settings.Preference

/** The options of one playback preference, the [selectedIndex] one checked. */
class PlaybackPreferencesAdapter : RecyclerView.Adapter<PlaybackPreferencesAdapter.ViewHolder>() {

    class ViewHolder(val textView: CheckedTextView) : RecyclerView.ViewHolder(textView)

    private var options: List<Preference.ListPreference.Option<*>> = emptyList()
    private var onSelected: (Preference.ListPreference.Option<*>, Int) -> Unit = { _, _ -> }

    /** Position of the checked option; -1 for none. */
    var selectedIndex: Int = -1
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun setOptions(
        options: List<Preference.ListPreference.Option<*>>,
        onSelected: (Preference.ListPreference.Option<*>, Int) -> Unit
    ) {
        this.options = options
        this.onSelected = onSelected
        notifyDataSetChanged()
    }

    override fun getItemCount() = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_single_choice, parent, false) as CheckedTextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textView.text = options[position].name
        holder.textView.isChecked = position == selectedIndex
        holder.textView.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) onSelected(options[index], index)
        }
    }
}
