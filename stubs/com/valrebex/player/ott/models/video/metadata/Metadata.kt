// Stand-in for the maker's player SDK (not available here): the metadata of a video or
// collection (cast, crew, tags, the series or movie it belongs to), read from the content API's JSON.
package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

class Metadata(
    @SerializedName("cast") val cast: List<CastMember>? = null,
    @SerializedName("crew") val crew: List<CrewMember>? = null,
    @SerializedName("tags") val tags: List<Tag>? = null,
    @SerializedName("series_name") val seriesName: String? = null,
    @SerializedName("season_name") val seasonName: String? = null,
    @SerializedName("movie_name") val movieName: String? = null,
)
