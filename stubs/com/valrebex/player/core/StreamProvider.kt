// Stands in for the maker's player SDK (com.valrebex.player), which can't be had here.
package com.valrebex.player.core

import com.valrebex.player.ott.models.video.OttStream

/** Supplies the SDK's downloader with the stream (and ads URL) of one video. */
abstract class StreamProvider {
    abstract fun getAdsURL(): String?
    abstract fun getStream(): OttStream
}
