package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

/** The shape of a collection's item images: 16:9 ([DEFAULT]), 2:3 ([VERTICAL]) or 1:1 ([SQUARE]). */
enum class ThumbnailType {
    @SerializedName("default") DEFAULT,
    @SerializedName("vertical") VERTICAL,
    @SerializedName("square") SQUARE;

    /** To and from the stored string form (e.g. in a Bundle); unknown or null reads as DEFAULT. */
    class Converter {
        fun fromString(value: String?): ThumbnailType =
            ThumbnailType.values().firstOrNull { it.name == value } ?: ThumbnailType.DEFAULT

        fun toString(type: ThumbnailType): String = type.name
    }
}

val Collection.thumbnailTypeOrDefault: ThumbnailType
    get() = getThumbnailTypeOrDefault()
