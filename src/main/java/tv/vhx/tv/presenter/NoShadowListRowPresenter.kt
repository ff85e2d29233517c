/*
 * Presents collection rows with the select effect off and a small focus zoom, and caches one
 * presenter per header presenter. Binds that carry a header-title payload redraw only the header.
 * Binds that carry a list-items payload copy the new row's cards into the adapter already bound,
 * instead of rebuilding the row. Card rows get a fixed recycled view pool size.
 */
package tv.vhx.tv.presenter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter

import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.row.CollectionItemsListRow

/**
 * A [ListRowPresenter] that disables the "select" effect.
 */
class NoShadowListRowPresenter private constructor(headerPresenter: RowHeaderPresenter?) :
    CollectionItemsListRow.Presenter(  /* focusZoomFactor = */
        FocusHighlight.ZOOM_FACTOR_XSMALL
    ) {

    init {
        isSelectEffectEnabled = false
        // The header presenter may be null.
        this.headerPresenter = headerPresenter
    }

    override fun getRecycledPoolSize(presenter: Presenter): Int {
        // Only CardPresenter children get the fixed pool of 35; other presenters keep the parent's
        // size.
        return if (presenter is CardPresenter) DEFAULT_RECYCLED_POOL_SIZE else super.getRecycledPoolSize(
            presenter
        )
    }

    override fun onBindViewHolder(holder: Presenter.ViewHolder, item: Any, payloads: List<Any>?) {
        // The header presenter rebinds with the new row item, and the cards stay as they are.
        if (payloads?.contains(CHANGE_HEADER_TITLE) == true) {
            getRowViewHolder(holder)?.let {
                headerPresenter.onBindViewHolder(it.headerViewHolder, item)
            }
        } else if (payloads?.contains(CHANGE_LIST_ITEMS) == true) {
            // Children can be read only when the incoming row's adapter is an ArrayObjectAdapter;
            // otherwise children is null.
            val children = (item as? ListRow)?.adapter?.let {
                (it as? ArrayObjectAdapter)?.unmodifiableList<Any>()
            }
            // An empty or unreadable list falls back to a full rebind.
            if (!children.isNullOrEmpty()) {
                val row = getRowViewHolder(holder).row as? ListRow
                // A null DiffCallback replaces the ArrayObjectAdapter's contents wholesale. An
                // adapter of any other type gets a full rebind.
                when (val adapter = row?.adapter) {
                    is ItemsRowAdapter -> adapter.setItems(children)
                    is ArrayObjectAdapter -> adapter.setItems(children, null)
                    else -> super.onBindViewHolder(holder, item, payloads)
                }
            } else {
                super.onBindViewHolder(holder, item, payloads)
            }
        } else {
            super.onBindViewHolder(holder, item, payloads)
        }
    }

    /**
     * Keeps one [NoShadowListRowPresenter] per header presenter.
     */
    companion object {

        private const val MAX_VISIBLE_ROWS = 3
        private const val MAX_VISIBLE_CARDS_ON_ROW = 5
        private const val EXTRA_CARDS = 5
        private const val DEFAULT_RECYCLED_POOL_SIZE = 35

        /**
         * The cache grows with each distinct header presenter, and its entries are never removed.
         */
        private val presenterMap = hashMapOf<RowHeaderPresenter, NoShadowListRowPresenter>()


        const val CHANGE_HEADER_TITLE = "UpdateRowTitle"
        const val CHANGE_LIST_ITEMS = "ContentChange"

        /**
         * Calls with the same header presenter return the same cached instance. The default header
         * presenter is the shared NoAlphaRowHeaderPresenter instance.
         */
        fun getInstance(
            headerPresenter: RowHeaderPresenter = NoAlphaRowHeaderPresenter.getInstance()
        ) = presenterMap.getOrPut(headerPresenter) { NoShadowListRowPresenter(headerPresenter) }
    }
}
