package tv.vhx.tv.home.search

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

/**
 * Remembers the last selected result (row header id and position on the row), so the page can
 * tell where the user is in the results.
 */
class TvSearchOnRowSelectedListener : OnItemViewSelectedListener {

    var selectedRowId: Long? = null
        private set
    var selectedIndexOnRow: Int? = null
        private set

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        selectedRowId = row?.headerItem?.id
        selectedIndexOnRow = ((row as? ListRow)?.adapter as? ArrayObjectAdapter)?.indexOf(item)?.takeIf { it >= 0 }
    }
}
