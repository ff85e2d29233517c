package tv.vhx.tv.presenter

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter

/**
 * Grid presenter with [numColumns] columns and a top padding that puts the first row of cards
 * close under the title and its subtitle line (the item count of `tv_browse_title`).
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
        /** The title view's top padding (27dp), the subtitle's line (72dp down, about 21dp tall), then 24dp. */
        const val TOP_PADDING_DP = 144
    }
}
