package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.Pagination

/** A page of search results. */
data class ResultsPage(
    @SerializedName("items") override val items: List<Item> = emptyList(),
    @SerializedName("pagination") override val pagination: Pagination = Pagination.empty,
) : ItemsPage<Item>
