package tv.vhx.video

import android.view.View

/**
 * Forwards every click, with the owning fragment, to VideoDetailsFragment.onCollapsedInfoClicked.
 */
class VideoDetailsFragmentCollapsedInfoClickListener(val fragment: VideoDetailsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        VideoDetailsFragment.onCollapsedInfoClicked(fragment, view)
    }
}
