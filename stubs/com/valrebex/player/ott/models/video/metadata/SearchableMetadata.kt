// Stand-in for the maker's player SDK (not available here): a piece of metadata (cast or crew
// member, tag) that the catalogue can be searched by.
package com.valrebex.player.ott.models.video.metadata

/** Search the catalogue for videos whose [queryKey] metadata (e.g. "cast", "tag") is [queryValue]. */
interface SearchableMetadata {
    val queryKey: String
    val queryValue: String
}

data class SearchableMetadataImpl(override val queryKey: String, override val queryValue: String) : SearchableMetadata
