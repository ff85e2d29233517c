package tv.vhx.util.ui

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Keeps [view] clear of the display cutout (notch): its margins grow by the cutout's insets,
 * on top of the margins it had at first.
 */
class ViewCutoutInsetListener(private val view: View) : OnApplyWindowInsetsListener {

    private val initialMargins = (view.layoutParams as? ViewGroup.MarginLayoutParams)
        ?.let { intArrayOf(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin) }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val margins = initialMargins ?: return insets
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.setMargins(margins[0] + cutout.left, margins[1] + cutout.top, margins[2] + cutout.right, margins[3] + cutout.bottom)
            view.layoutParams = it
        }
        return insets
    }
}
