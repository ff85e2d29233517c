package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.live.LiveEvent

/**
 * A video of the catalogue; [liveEvent] is the live event it is played for, if any; [position] the
 * seconds reached, on the user's Continue watching list.
 */
class Video : OttVideo(), MetadataHolder {
    @SerializedName("live_event") var liveEvent: LiveEvent? = null
    @SerializedName("position") var position: Long? = null
}

/** The name of the series or movie the video belongs to, if any. */
fun OttVideo.getParentName(): String? = metadata?.seriesName ?: metadata?.movieName
