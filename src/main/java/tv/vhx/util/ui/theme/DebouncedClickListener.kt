package tv.vhx.util.ui.theme

import android.view.View

import tv.vhx.util.Device

/**
 * A click listener that, on mobile devices, makes the target view unclickable for
 * [delayMillis] after each click before running [action].
 */
class DebouncedClickListener(
    private val target: View,
    private val delayMillis: Long,
    private val action: (() -> Unit)?,
): View.OnClickListener {

    override fun onClick(view: View?) {
        // Only mobile devices get the lock; elsewhere every click runs action.
        if (Device.isMobile()) {
            target.isClickable = false
            target.postDelayed({ target.isClickable = true }, delayMillis)
        }
        action?.invoke()
    }
}
