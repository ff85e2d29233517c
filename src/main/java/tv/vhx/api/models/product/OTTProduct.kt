package tv.vhx.api.models.product

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item

/**
 * A product of the site (a rental or purchase, TVOD) that unlocks its items. [sku] is its store
 * SKU; [trailerVideoId] the id of its trailer video, if any;
 * [buyPrice] and [rentPrice] the site's prices (null where it isn't sold that way).
 */
class OTTProduct(
    @SerializedName("sku") val sku: String? = null,
    @SerializedName("trailer_video_id") val trailerVideoId: Long? = null,
    @SerializedName("items_count") val itemsCount: Int? = null,
    @SerializedName("buy_price") val buyPrice: String? = null,
    @SerializedName("rent_price") val rentPrice: String? = null,
) : Item("product")
