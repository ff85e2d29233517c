/*
 * Puts the new subtitle text in place at once, then fades the subtitle to full opacity over 200 ms
 * and runs the callback when the fade ends.
 */
package tv.vhx.ui.access

import android.view.View
import android.widget.TextView

class FadeOutThenSetTextRunnable(
    val fadeOutView: View,
    val progressSubtitleTextView: TextView,
    val newText: String,
    val onTextUpdated: () -> Unit
) :
    Runnable {

    override fun run() {

        progressSubtitleTextView.text = newText

        // Visibility is turned on at the start of the fade, so a hidden subtitle shows up before
        // its alpha rises.
        progressSubtitleTextView.animate()
            .alpha(1f)
            .setDuration(200L)
            .withStartAction { progressSubtitleTextView.visibility = View.VISIBLE }
            .withEndAction(OnTextUpdatedRunnable(progressSubtitleTextView, onTextUpdated)).start()

    }

}
