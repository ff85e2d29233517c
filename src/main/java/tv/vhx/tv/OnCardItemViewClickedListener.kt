package tv.vhx.tv

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter

/**
 * Opens the clicked card: an item through [itemRouter] and [navigationController], a "view all"
 * card as a grid of its collection. Item clicks are reported with [sendItemSelectedAnalytics].
 */
interface OnCardItemViewClickedListener : OnItemViewClickedListener {

    val itemRouter: ItemRouter

    val navigationController: NavigationController?

    /** Reports a clicked item card; [indexOnRow] is its position on its row, when known. */
    fun sendItemSelectedAnalytics(cardItem: CardPresenter.CardItem.Item, indexOnRow: Int?) = Unit

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        when (item) {
            is CardPresenter.CardItem.Item -> {
                val index = ((row as? ListRow)?.adapter as? ArrayObjectAdapter)?.indexOf(item)?.takeIf { it >= 0 }
                sendItemSelectedAnalytics(item, index)
                navigationController?.navigateTo(itemRouter.getTargetFor(item.itemContext))
            }
            is CardPresenter.CardItem.ViewAll.Parent ->
                (navigationController as? TvHomeActivity)?.showCollectionGrid(item.collection, itemRouter.screen)
        }
    }
}
