package tv.vhx.video

import androidx.fragment.app.Fragment

/**
 * Supplies the fragment that owns the view models.
 */
class VideoDetailsFragmentViewModelOwnerProducer(private val fragment: Fragment) : () -> Fragment {
    /**
     * Always returns the fragment given at construction, never a parent.
     */
    override fun invoke(): Fragment = fragment
}
