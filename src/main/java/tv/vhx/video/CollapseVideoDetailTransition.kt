package tv.vhx.video

import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionSet

/** Animates the video details into the mini player; [endAction] runs when it ends. */
class CollapseVideoDetailTransition(endAction: (Transition) -> Unit) : TransitionSet() {
    init {
        ordering = ORDERING_TOGETHER
        addTransition(ChangeBounds()).addTransition(Fade())
        duration = 250L
        addListener(endListener(endAction))
    }
}

/** Animates the mini player back into the video details; [endAction] runs when it ends. */
class ExpandVideoDetailTransition(endAction: (Transition) -> Unit) : TransitionSet() {
    init {
        ordering = ORDERING_TOGETHER
        addTransition(ChangeBounds()).addTransition(Fade())
        duration = 250L
        addListener(endListener(endAction))
    }
}

private fun endListener(endAction: (Transition) -> Unit) = object : Transition.TransitionListener {
    override fun onTransitionEnd(transition: Transition) = endAction(transition)
    override fun onTransitionStart(transition: Transition) = Unit
    override fun onTransitionCancel(transition: Transition) = Unit
    override fun onTransitionPause(transition: Transition) = Unit
    override fun onTransitionResume(transition: Transition) = Unit
}
