// Stand-in for the maker's player SDK (not available here): a crew member (with their role) in an
// item's metadata.
package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

data class CrewMember(
    @SerializedName("name") val name: String = "",
    @SerializedName("role") val role: String? = null,
) : SearchableMetadata {
    override val queryKey: String get() = "crew"
    override val queryValue: String get() = name
}
