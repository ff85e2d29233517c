/*
 * Handles a retry tap on an error screen by sending a retry step event and putting the fragment
 * back into its initial state.
 */
package tv.vhx.ui.access

import android.view.View
import tv.vhx.util.Device

class MobileErrorRetryClickListener(val clickedView: View, val delayMillis: Long, val fragment: TransactionStepFragment) :
    View.OnClickListener {

    override fun onClick(view: View) {

        // On mobile the tapped view ignores further taps for delayMillis, so quick repeated taps
        // can't fire several retries.
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed({ clickedView.isClickable = true }, delayMillis)
        }

        fragment.sendStepEvent(GateFragment.USER_RETRIED)
        fragment.state = TransactionStepFragment.State.INITIAL
    }

}
