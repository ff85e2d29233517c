package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.product.OTTProduct

/** A page of products (e.g. the user's purchases). */
data class ProductsPage(
    @SerializedName("items") override val items: List<OTTProduct> = emptyList(),
    @SerializedName("pagination") override val pagination: Pagination = Pagination.empty,
) : ItemsPage<OTTProduct>
