package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import com.valrebex.player.ott.models.Item
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** One row of cards of [items] (none when empty), each item placed in [parent]. */
internal fun itemsRowOf(id: Long, title: String, items: List<Item>, parent: ContextParent?): List<Row> {
    if (items.isEmpty()) return emptyList()
    val adapter = ItemsRowAdapter(CardPresenter.getInstance())
    adapter.setItems(items.mapIndexed { index, item ->
        val itemParent = parent?.let { ContextParent.from(it.id, it.type) }?.also { it.itemIndex = index; it.itemsTotal = items.size }
        CardPresenter.CardItem.Item(ItemContext(item, itemParent))
    })
    return listOf(ListRow(HeaderItem(id, title), adapter))
}

/** A single page of rows built by [rows]; any failure becomes an error page. */
internal suspend fun singlePageOf(rows: suspend () -> List<Row>): PagingSource.LoadResult<Int, Row> = try {
    PagingSource.LoadResult.Page(rows(), prevKey = null, nextKey = null)
} catch (e: Exception) {
    PagingSource.LoadResult.Error(e)
}
