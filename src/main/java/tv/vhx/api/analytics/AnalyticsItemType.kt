package tv.vhx.api.analytics

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo

import tv.vhx.api.models.live.LiveEvent

/** The kind of item an analytics event is about. */
enum class AnalyticsItemType(val value: String) {
    Video("video"), Collection("collection");

    companion object {
        /** Videos and live events are Video, collections Collection; anything else has no type. */
        fun from(item: Item): AnalyticsItemType? = when (item) {
            is OttVideo, is LiveEvent -> Video
            is tv.vhx.api.models.collection.Collection -> Collection
            else -> null
        }
    }
}
