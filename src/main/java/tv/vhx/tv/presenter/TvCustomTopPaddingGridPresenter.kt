package tv.vhx.tv.presenter

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter

/**
 * Grid presenter with [numColumns] columns and a small top padding, so the first row of cards sits
 * close under the title.
 */
class TvCustomTopPaddingGridPresenter(numColumns: Int) :
    VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_SMALL, false) {

    init {
        numberOfColumns = numColumns
    }

    override fun initializeGridViewHolder(vh: ViewHolder) {
        super.initializeGridViewHolder(vh)
        val gridView = vh.gridView
        val top = (TOP_PADDING_DP * gridView.resources.displayMetrics.density).toInt()
        gridView.setPadding(gridView.paddingLeft, top, gridView.paddingRight, gridView.paddingBottom)
    }

    private companion object {
        const val TOP_PADDING_DP = 24
    }
}
