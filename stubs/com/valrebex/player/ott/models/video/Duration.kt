// Stand-in for the maker's player SDK (not available here): a video's length, as the content
// API's JSON gives it (`{"seconds": 90}`).
package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

data class Duration(@SerializedName("seconds") val seconds: Long = 0L) {
    val millis: Long get() = seconds * 1000
}
