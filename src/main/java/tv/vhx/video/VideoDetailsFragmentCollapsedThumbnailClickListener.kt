package tv.vhx.video

import android.view.View

/**
 * Forwards every click, with the owning fragment, to VideoDetailsFragment.onCollapsedThumbnailClicked.
 */
class VideoDetailsFragmentCollapsedThumbnailClickListener(val fragment: VideoDetailsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        VideoDetailsFragment.onCollapsedThumbnailClicked(fragment, view)
    }
}
