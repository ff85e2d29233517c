package tv.vhx.video

import android.view.View

/**
 * Forwards every click, with the owning fragment, to VideoDetailsFragment.onCollapsedCloseClicked.
 */
class VideoDetailsFragmentCollapsedCloseClickListener(val fragment: VideoDetailsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        VideoDetailsFragment.onCollapsedCloseClicked(fragment, view)
    }
}
