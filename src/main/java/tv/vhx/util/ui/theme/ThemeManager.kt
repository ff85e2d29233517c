package tv.vhx.util.ui.theme

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/** Reads the current theme's attributes and picks readable colours. */
object ThemeManager {

    private fun resolve(context: Context?, @AttrRes attr: Int): TypedValue? =
        TypedValue().takeIf { context?.theme?.resolveAttribute(attr, it, true) == true }

    /** The colour an attribute holds; white when the theme does not set it (or no context). */
    @ColorInt
    fun getAttributeColor(context: Context?, @AttrRes attr: Int): Int {
        val value = resolve(context, attr) ?: return Color.WHITE
        return if (value.resourceId != 0) ContextCompat.getColor(context!!, value.resourceId) else value.data
    }

    /** The resource id an attribute points to (a drawable or dimension); 0 when unset. */
    fun getAttributeDrawable(context: Context?, @AttrRes attr: Int): Int = resolve(context, attr)?.resourceId ?: 0

    fun getAttributeDimension(context: Context?, @AttrRes attr: Int): Int = resolve(context, attr)?.resourceId ?: 0

    /** Colour resource of the action bar (the theme's colorPrimary). */
    @ColorRes
    fun getActionBarColor(context: Context?): Int = getAttributeDrawable(context, androidx.appcompat.R.attr.colorPrimary)

    /** Colour of icons and text drawn on the action bar. */
    @ColorInt
    fun getActionBarTintColor(context: Context?): Int =
        getContrastedColor(getAttributeColor(context, androidx.appcompat.R.attr.colorPrimary))

    /** A text colour readable on the colour resource [backgroundColor]. */
    @ColorInt
    fun getTextColor(@ColorRes backgroundColor: Int): Int =
        if (backgroundColor == 0) Color.WHITE else getContrastedColor(VHXApplication.getColor(backgroundColor))

    /** Black on light colours, white on dark ones. */
    @ColorInt
    fun getContrastedColor(@ColorInt color: Int): Int =
        if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE

    /** Tints the backgrounds of [views] with the brand's focus colour. */
    fun tintBackground(vararg views: View?) {
        val tint = ColorStateList.valueOf(VHXApplication.getColor(Branded.focusColor))
        views.filterNotNull().forEach { view ->
            view.background?.mutate()?.setTintList(tint) ?: ViewCompat.setBackgroundTintList(view, tint)
        }
    }
}
