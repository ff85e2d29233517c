// Stand-in for the maker's player SDK (not available here): one delivery stream of a video, read
// from the content API's JSON.
package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/** [method] is "dash" or "hls"; [licenseUrl] is set for DRM streams. */
data class OttStream(
    @SerializedName("url") val url: String = "",
    @SerializedName("method") val method: String = "",
    @SerializedName("drm") val drm: Boolean = false,
    @SerializedName("license_url") val licenseUrl: String? = null,
    @SerializedName("offline_license") val offlineLicense: Boolean = false,
)
