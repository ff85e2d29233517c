package tv.vhx.video

import kotlinx.coroutines.CoroutineScope

/**
 * What [VideoDetailsFragment] runs each time its view is started: the collectors of
 * [ViewCreatedCollector], cancelled when the view stops.
 */
internal class VideoDetailsFragmentStartedBlock(
        private val videoDetailsFragment: VideoDetailsFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = ViewCreatedCollector(videoDetailsFragment)(scope)
}
