package tv.vhx.video

import android.view.View

/**
 * Forwards every click, with the owning fragment, to VideoDetailsFragment.handleClick0.
 */
class VideoDetailsClickListener0(val fragment: VideoDetailsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        VideoDetailsFragment.handleClick0(fragment, view)
    }
}
