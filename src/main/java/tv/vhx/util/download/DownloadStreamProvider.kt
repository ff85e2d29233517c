/*
 * Resolves one playable stream for a video id by fetching its Android-compatible delivery streams
 * from the OTT API and choosing one, and it supplies no ads URL.
 */
package tv.vhx.util.download

import com.valrebex.player.core.StreamProvider
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.response.DeliveryResponse
import com.valrebex.player.ott.models.video.NoCompatibleStreamException
import com.valrebex.player.ott.models.video.OttStream

class DownloadStreamProvider(val videoId: Long, ) : StreamProvider() {

    override fun getAdsURL(): String? {
        return null
    }

    // Prefers a DRM stream, then falls back to non-DRM DASH and finally non-DRM HLS.
    @Throws(NoCompatibleStreamException::class)
    override fun getStream(): OttStream {
        // blockingGet holds the calling thread until the request completes, and any request error
        // is thrown from this call.
        val streams = OttClient.instance.streamsFor(videoId, true)
            .map<DeliveryResponse.AndroidCompatibleStreams> { deliveryResponse: DeliveryResponse -> deliveryResponse.androidCompatibleStreams }
            .blockingGet()
        val stream: OttStream
        streams.let {

            var _stream = it.getDrmStream(true)

            if (_stream == null) {
                _stream = it.noDrmDash
                if (_stream == null) {
                    _stream = it.noDrmHls
                    if (_stream == null) {
                        // This is reached only when all three candidates are null, so callers
                        // never receive a null stream.
                        throw NoCompatibleStreamException()
                    }
                }
            }

            stream = _stream
        }
        return stream
    }
}
