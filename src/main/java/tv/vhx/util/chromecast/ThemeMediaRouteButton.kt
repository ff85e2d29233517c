/*
 * Keeps its own reference to the indicator drawable handed to the base class, so setTintColor can
 * later tint that same drawable.
 */
package tv.vhx.util.chromecast

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteButton

/** The cast button of toolbars, whose icon colour can follow the toolbar's. */
class ThemeMediaRouteButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.mediarouter.R.attr.mediaRouteButtonStyle,
) : MediaRouteButton(context, attrs, defStyleAttr) {

    private var indicator: Drawable? = null

    override fun setRemoteIndicatorDrawable(drawable: Drawable?) {
        // mutate gives this button its own drawable state, so tinting does not recolour other
        // users of the same drawable.
        indicator = drawable?.mutate()
        super.setRemoteIndicatorDrawable(indicator)
    }

    /** Tints the icon set through [setRemoteIndicatorDrawable]. */
    fun setTintColor(@ColorInt color: Int) {
        // Without an indicator set through the override above, nothing is tinted.
        indicator?.let { DrawableCompat.setTint(it, color) }
        invalidate()
    }
}
