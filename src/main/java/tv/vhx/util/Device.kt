package tv.vhx.util

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import tv.vhx.VHXApplication

/**
 * The kind of device the app runs on, read from the current configuration: TV when the UI mode is
 * television, tablet when the smallest width is 600dp or more, else phone. Each check comes as a
 * function and as a property.
 */
object Device {

    enum class Type { PHONE, TABLET, TV }

    private val configuration: Configuration get() = VHXApplication.context.resources.configuration

    fun getType(): Type = when {
        isTv() -> Type.TV
        configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
        else -> Type.PHONE
    }

    val type: Type @JvmName("typeValue") get() = getType()

    fun isTv(): Boolean =
        configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION ||
            (VHXApplication.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
                ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    val isTv: Boolean @JvmName("isTvValue") get() = isTv()

    fun isTablet(): Boolean = getType() == Type.TABLET

    val isTablet: Boolean @JvmName("isTabletValue") get() = isTablet()

    /** Phone or tablet. */
    fun isMobile(): Boolean = !isTv()

    val isMobile: Boolean @JvmName("isMobileValue") get() = isMobile()

    val isPhone: Boolean get() = getType() == Type.PHONE

    /** One of Configuration.ORIENTATION_*. */
    fun getOrientation(): Int = configuration.orientation

    /** The shorter side of the screen, in pixels. */
    val smallerScreenDimension: Int
        get() = VHXApplication.context.resources.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) }
}
