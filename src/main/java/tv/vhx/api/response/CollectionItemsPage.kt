package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.Pagination

/** A page of a collection's (or a user list's) items. */
data class CollectionItemsPage(
    @SerializedName("items") override val items: List<Item> = emptyList(),
    @SerializedName("pagination") override val pagination: Pagination = Pagination.empty,
) : ItemsPage<Item> {
    companion object {
        val empty = CollectionItemsPage()
    }
}
