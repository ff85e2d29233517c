package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.Metadata
import tv.vhx.api.models.item.MetadataHolder

/**
 * A collection of the catalogue: a series (with [seasons]), a season, a movie, a playlist, a
 * category or a generic/dynamic list. [trailerId] is the id of its trailer video, if any.
 */
class Collection(
    id: Long = 0L,
    title: String = "",
    @SerializedName("type") val type: CollectionType = CollectionType.GENERIC,
    @SerializedName("trailer_id") val trailerId: Long? = null,
    @SerializedName("thumbnail_type") val thumbnailType: ThumbnailType? = null,
    @SerializedName("items_count") val itemsCount: Int? = null,
    @SerializedName("seasons_count") val seasonsCount: Int? = null,
    @SerializedName("seasons") val seasons: List<Collection>? = null,
    @SerializedName("metadata") override val metadata: Metadata? = null,
) : Item("collection"), MetadataHolder {
    init {
        this.id = id
        this.title = title
    }
}

/** The collection's thumbnail type, [ThumbnailType.DEFAULT] when it has none (or is null). */
fun Collection?.getThumbnailTypeOrDefault(): ThumbnailType = this?.thumbnailType ?: ThumbnailType.DEFAULT
