// Stand-in for the maker's player SDK (not available here): a playable video of the catalogue,
// read from the content API's JSON.
package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.Metadata

/** A video; [playbackInfoBuilder] turns it into what the player loads. */
open class OttVideo : Item("video") {
    @SerializedName("duration") var duration: Duration? = null
    @SerializedName("is_live_video") var isLiveVideo: Boolean = false
    @SerializedName("is_trailer") var isTrailer: Boolean = false
    @SerializedName("live_status") var liveStatus: LatestVideoLiveStatus? = null
    @SerializedName("product_ids") var productIds: List<Long>? = null
    @SerializedName("canonical_collection_id") var canonicalCollectionId: Long? = null
    @SerializedName("text_tracks") var textTracks: List<TextTrack>? = null
    @SerializedName("metadata") open var metadata: Metadata? = null

    /** The kind of content, as analytics name it. */
    enum class ContentType(val value: String) { EVENT("event"), TRAILER("trailer"), EPISODE("episode"), MOVIE("movie") }

    val contentType: ContentType
        get() = when {
            isLiveVideo -> ContentType.EVENT
            isTrailer -> ContentType.TRAILER
            metadata?.seriesName != null -> ContentType.EPISODE
            else -> ContentType.MOVIE
        }

    /** A fresh builder of this video's playback info each time it is read. */
    val playbackInfoBuilder: PlaybackInfo.Builder
        get() = PlaybackInfo.Builder(id).also {
            it.videoTitle = title
            it.videoDescription = description
            it.isLive = isLiveVideo
            it.isTrailer = isTrailer
            it.durationMillis = duration?.millis ?: 0L
            it.textTracks = textTracks.orEmpty()
        }
}
