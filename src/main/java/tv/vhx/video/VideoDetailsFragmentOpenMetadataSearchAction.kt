/*
 * A no-argument callback that, when invoked, makes the given metadata search fragment start
 * observing.
 */
package tv.vhx.video

import tv.vhx.video.metadata.MetadataSearchFragment

/**
 * Starts the metadata search fragment's observation.
 */
internal class VideoDetailsFragmentOpenMetadataSearchAction(
    private val metadataSearchFragment: MetadataSearchFragment
) : () -> Unit {
    override fun invoke() {
        metadataSearchFragment.startObserving()
    }
}
