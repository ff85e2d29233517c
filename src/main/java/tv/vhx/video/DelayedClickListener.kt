/*
 * Click listener that closes the video details UI and, on mobile only, first makes the target view
 * unclickable for delayMillis.
 */
package tv.vhx.video

import android.view.View

import tv.vhx.util.Device

class DelayedClickListener(
    private val targetView: View,
    private val delayMillis: Long,
    private val fragment: VideoDetailsFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        // On mobile, ignore repeated taps until the delay has passed.
        if (Device.isMobile()) {
            targetView.isClickable = false
            targetView.postDelayed(
                {
                    // The view stays unclickable until this posted action runs after delayMillis.
                    targetView.isClickable = true
                },
                delayMillis
            )
        }

        fragment.videoDetailsUiActions.close()
    }
}
