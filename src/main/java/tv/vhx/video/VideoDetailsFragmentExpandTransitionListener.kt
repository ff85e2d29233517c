package tv.vhx.video

import androidx.transition.Transition

/**
 * Resumes playback paused by collapsing, then runs the end action once the expand transition finishes.
 */
internal class VideoDetailsFragmentExpandTransitionListener(
    private val videoDetailsFragment: VideoDetailsFragment,
    private val endAction: () -> Unit
) : (Transition) -> Unit {
    override fun invoke(transition: Transition) {
        // Resumes only playback that collapse paused, and clears the flag so a later expand does
        // not restart it.
        if (videoDetailsFragment.wasPlayingBeforeCollapsing) {
            videoDetailsFragment.playbackControlGlue.play()
            videoDetailsFragment.wasPlayingBeforeCollapsing = false
        }
        endAction()
    }
}
