/*
 * Wraps an item in an ItemContext whose parent is the selected season, or else is derived from the
 * current details context.
 */
package tv.vhx.collection

import com.valrebex.player.ott.models.Item
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

internal fun ItemDetailsViewModel.toItemContext(item: Item): ItemContext<Item> {
    val contextParent = when (val seasonId = selectedSeasonId) {
        // With no season and no current context the parent is null, so itemsTotal is not set.
        null -> itemDetailsViewState.value.itemContext?.let { ContextParent.from(it) }
        else -> ContextParent.Collection.Season(id = seasonId)
    }?.also { it.itemsTotal = itemsTotal }

    return ItemContext(item = item, parent = contextParent)
}
