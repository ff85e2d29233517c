// Stand-in for the maker's player SDK (not available here): the id and title of the collection a
// video belongs to.
package com.valrebex.player.ott.models.video.metadata

data class ParentMetadata(val id: Long, val title: String)
