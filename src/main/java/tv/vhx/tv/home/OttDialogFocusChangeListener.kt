package tv.vhx.tv.home

import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class OttDialogFocusChangeListener(
    private val textView: AppCompatTextView,
    private val firstValue: Int,
    private val secondValue: Int
) : View.OnFocusChangeListener {
    /**
     * Both values go to setTextColor, so they must be color ints, not resource ids.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus)
            textView.setTextColor(firstValue)
        else
            textView.setTextColor(secondValue)
    }
}
