// Stand-in for the maker's player SDK (not available here): the base of every catalogue entry
// (video, collection, product, live event), read from the content API's JSON.
package com.valrebex.player.ott.models

import com.google.gson.annotations.SerializedName

/**
 * A catalogue entry. [itemType] is the JSON `item_type` that tells the kinds apart in lists
 * ("video", "collection", "product", "live_event"); two items are equal when kind and id match.
 */
abstract class Item(@SerializedName("item_type") val itemType: String) {
    @SerializedName("id") var id: Long = 0L
    @SerializedName("title") var title: String = ""
    @SerializedName("description") var description: String? = null
    @SerializedName("thumbnails") var thumbnails: Thumbnails? = null

    override fun equals(other: Any?): Boolean = other is Item && other.itemType == itemType && other.id == id

    override fun hashCode(): Int = 31 * itemType.hashCode() + id.hashCode()

    override fun toString(): String = "${javaClass.simpleName}(id=$id, title=$title)"
}

/** The item's images in each aspect ratio. */
class Thumbnails(
    @SerializedName("aspect_ratio_16by9") val aspectRatio16by9: Thumbnail? = null,
    @SerializedName("aspect_ratio_2by3") val aspectRatio2by3: Thumbnail? = null,
    @SerializedName("aspect_ratio_1by1") val aspectRatio1by1: Thumbnail? = null,
)

/** One image: its URL ([source]) and a blurred variant for backgrounds. */
class Thumbnail(
    @SerializedName("source") val source: String? = null,
    @SerializedName("blurred") val blurred: String? = null,
)
