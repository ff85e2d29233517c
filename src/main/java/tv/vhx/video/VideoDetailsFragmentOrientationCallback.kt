/*
 * A one-argument callback that passes each integer orientation it receives straight to the
 * fragment's setOrientation.
 */
package tv.vhx.video

/**
 * Forwards orientation changes to [tv.vhx.video.VideoDetailsFragment.setOrientation].
 */
internal class VideoDetailsFragmentOrientationCallback(
    private val videoDetailsFragment: VideoDetailsFragment,
) : (Int) -> Unit {
    override fun invoke(orientation: Int) {
        videoDetailsFragment.setOrientation(orientation)
    }
}
