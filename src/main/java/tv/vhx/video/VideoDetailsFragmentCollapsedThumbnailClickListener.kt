package tv.vhx.video

import android.view.View

/**
 * Forwards every click, with the owning fragment, to VideoDetailsFragment.handleClick1.
 */
class VideoDetailsClickListener1(val fragment: VideoDetailsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        VideoDetailsFragment.handleClick1(fragment, view)
    }
}
