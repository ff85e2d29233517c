package tv.vhx.tv.home.library

import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.api.analytics.bigpicture.VxSection
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.presenter.CardPresenter

/**
 * Remembers which kind of Library card (video or collection) the user selected last; analytics
 * reports it with the next Library screen view.
 */
class TvLibraryOnRowSelectedListener : OnItemViewSelectedListener {

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        val selected = (item as? CardPresenter.CardItem.Item)?.itemContext?.item ?: return
        unfocusedSelectedSection = if (selected is Collection) VxSection.Collection else VxSection.Video
    }

    companion object {
        /** The last selected section, not yet reported; analytics clears it once sent. */
        @Volatile
        var unfocusedSelectedSection: VxSection? = null
    }
}
