// Stand-in for the maker's player SDK (not available here): a cast member in an item's metadata.
package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

data class CastMember(@SerializedName("name") val name: String = "") : SearchableMetadata {
    override val queryKey: String get() = "cast"
    override val queryValue: String get() = name
}
