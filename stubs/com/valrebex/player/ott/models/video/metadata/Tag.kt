// Stand-in for the maker's player SDK (not available here): a tag in an item's metadata.
package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

data class Tag(@SerializedName("name") val name: String = "") : SearchableMetadata {
    override val queryKey: String get() = "tag"
    override val queryValue: String get() = name
}
