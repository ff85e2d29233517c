package tv.vhx.tv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import tv.vhx.tv.presenter.NoShadowListRowPresenter

/**
 * Diffs rows by header id; a changed row is rebound with a payload naming what changed (its title
 * or its items), which [NoShadowListRowPresenter] applies without rebuilding the row.
 */
object ListRowDiffCallback : DiffCallback<Row>() {

    override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean =
        oldItem.javaClass == newItem.javaClass && oldItem.headerItem?.id == newItem.headerItem?.id

    override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean =
        oldItem.headerItem?.name == newItem.headerItem?.name && itemsOf(oldItem) == itemsOf(newItem)

    override fun getChangePayload(oldItem: Row, newItem: Row): Any =
        if (oldItem.headerItem?.name != newItem.headerItem?.name) NoShadowListRowPresenter.CHANGE_HEADER_TITLE
        else NoShadowListRowPresenter.CHANGE_LIST_ITEMS

    private fun itemsOf(row: Row): List<Any>? =
        ((row as? ListRow)?.adapter as? ArrayObjectAdapter)?.unmodifiableList()
}
