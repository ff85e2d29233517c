/*
 * Lists the kinds of catalogue collection. Gson maps each constant to and from the lowercase
 * string in its SerializedName, not its Kotlin name.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

enum class CollectionType {
    @SerializedName("series") SERIES,
    @SerializedName("season") SEASON,
    @SerializedName("movie") MOVIE,
    @SerializedName("playlist") PLAYLIST,
    @SerializedName("category") CATEGORY,
    @SerializedName("generic") GENERIC,
    @SerializedName("dynamic") DYNAMIC,
}
