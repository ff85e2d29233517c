package tv.vhx.tv.details.row

import androidx.leanback.widget.Row
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

/**
 * The header row of a TV details screen: the item's art, title and description, its
 * call-to-action buttons and My List state. The host updates [ctas], [isOnMyList],
 * [liveStatus] and a video's [parentTitle] as they load, then rebinds the row.
 */
class ItemDetailsOverviewRow(val itemContext: ItemContext<Item>) : Row() {
    var ctas: List<CallToAction> = emptyList()
    var isOnMyList: Boolean? = null
    var liveStatus: LatestVideoLiveStatus? = null
    var parentTitle: String? = null
}
