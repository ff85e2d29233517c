/*
 * Keeps the fragment's started-state block running whenever the view lifecycle is at least
 * STARTED, tying it to the view rather than to the fragment.
 */
package tv.vhx.video

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

/**
 * Runs the [VideoDetailsFragment]'s started block each time the view lifecycle reaches [Lifecycle.State.STARTED].
 */
class VideoDetailsFragmentViewLifecycleCollector internal constructor(
    private val viewLifecycleOwner: LifecycleOwner,
    private val videoDetailsFragment: VideoDetailsFragment
) {
    /**
     * repeatOnLifecycle relaunches the block on each STARTED entry, cancels it on stop and returns
     * only once the lifecycle is destroyed, so it must be called from a coroutine.
     */
    suspend fun collect() {
        viewLifecycleOwner.lifecycle
            .repeatOnLifecycle(
                state = Lifecycle.State.STARTED,
                block = VideoDetailsFragmentStartedBlock(videoDetailsFragment)
            )
    }
}
