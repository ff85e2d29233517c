/*
 * Recolors a given text view whenever the view this listens to gains or loses focus. That view can
 * differ from the text view, and the colors switch between the two supplied color ints.
 */
package tv.vhx.tv.home

import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class OttDialogFocusChangeListener(
    private val textView: AppCompatTextView,
    private val focusedColor: Int,
    private val unfocusedColor: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus)
            textView.setTextColor(focusedColor)
        else
            textView.setTextColor(unfocusedColor)
    }
}
