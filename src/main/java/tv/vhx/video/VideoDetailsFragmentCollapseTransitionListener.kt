package tv.vhx.video

import androidx.transition.Transition

/**
 * Runs the end action once the collapse transition finishes.
 */
internal class VideoDetailsFragmentCollapseTransitionListener(private val endAction: () -> Unit) : (Transition) -> Unit {
    /**
     * The finished transition is ignored; only the end action runs.
     */
    override fun invoke(transition: Transition) = endAction()
}
