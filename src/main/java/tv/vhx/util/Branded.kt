package tv.vhx.util

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import tv.vhx.BuildConfig
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The site's brand: name, colours, ids and subscription products, read from the app's resources
 * (src/main/res/values/core.xml).
 */
object Branded {

    private val resources get() = VHXApplication.context.resources

    /** Package name of the app, as the store knows it. */
    val appId: String get() = VHXApplication.context.packageName

    val appNameShort: String get() = getAppName()

    fun getAppName(): String = resources.getString(R.string.app_name)

    val siteId: Long get() = resources.getInteger(R.integer.brand_site_id).toLong()

    val ottVersion: String get() = BuildConfig.VERSION_NAME

    val isTestSite: Boolean get() = resources.getBoolean(R.bool.brand_is_test_site)

    /** Colour resource of focused elements. */
    @get:ColorRes
    val focusColor: Int get() = R.color.brand_focus_color

    @get:ColorInt
    val sidebarColor: Int get() = VHXApplication.getColor(R.color.brand_sidebar_color)

    /** Text colour of the TV in-app subscription gate (a colour int). */
    @ColorInt
    fun getTvIasGateTextColor(): Int = VHXApplication.getColor(R.color.brand_tv_ias_gate_text_color)

    val monthlySubscriptionId: String get() = resources.getString(R.string.brand_monthly_subscription_id)

    val yearlySubscriptionId: String get() = resources.getString(R.string.brand_yearly_subscription_id)

    /** Store SKUs of the site's subscriptions; blank ones are left out. */
    val subscriptionIds: Set<String> get() = setOf(monthlySubscriptionId, yearlySubscriptionId).filter { it.isNotBlank() }.toSet()

    /** A paid (subscription) site sells subscriptions; any other is free. */
    fun isPaid(): Boolean = subscriptionIds.isNotEmpty()

    fun isFree(): Boolean = !isPaid()
}
