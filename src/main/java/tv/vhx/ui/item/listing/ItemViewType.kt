package tv.vhx.ui.item.listing

import tv.vhx.api.models.collection.ThumbnailType

/** How the items of a list are drawn: full-width rows, or grid cells with the given thumbnail shape. */
sealed class ItemViewType {
    class Row : ItemViewType() {
        override fun equals(other: Any?) = other is Row
        override fun hashCode() = 1
    }

    data class Cell(val thumbnailType: ThumbnailType) : ItemViewType()
}
