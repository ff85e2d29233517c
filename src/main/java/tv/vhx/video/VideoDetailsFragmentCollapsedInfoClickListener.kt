package tv.vhx.video

import android.view.View

/**
 * Forwards every click, with the owning fragment, to VideoDetailsFragment.handleClick2.
 */
class VideoDetailsClickListener2(val fragment: VideoDetailsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        VideoDetailsFragment.handleClick2(fragment, view)
    }
}
