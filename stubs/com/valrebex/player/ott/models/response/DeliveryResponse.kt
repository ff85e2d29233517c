// Stand-in for the maker's player SDK (not available here): the streams the content API delivers
// for one video (`{"streams": [...]}`).
package com.valrebex.player.ott.models.response

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.video.OttStream

class DeliveryResponse(@SerializedName("streams") val streams: List<OttStream>? = null) {

    /** The streams Android can play: DASH and HLS. */
    val androidCompatibleStreams: AndroidCompatibleStreams
        get() = AndroidCompatibleStreams(streams.orEmpty().filter { it.method == "dash" || it.method == "hls" })

    class AndroidCompatibleStreams(val streams: List<OttStream>) {
        val noDrmDash: OttStream? get() = streams.firstOrNull { !it.drm && it.method == "dash" }
        val noDrmHls: OttStream? get() = streams.firstOrNull { !it.drm && it.method == "hls" }

        /** A DRM stream; with [offline], only one whose licence may be kept for offline playback. */
        fun getDrmStream(offline: Boolean): OttStream? = streams.firstOrNull { it.drm && (!offline || it.offlineLicense) }
    }
}
