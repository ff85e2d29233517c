package tv.vhx.util

/**
 * The site's settings as the content API gives them (JSON, snake_case names).
 *
 * @param browsingEnabled whether signed-out users may browse the catalogue
 * @param marketingOptInDefault whether the sign-up's marketing opt-in starts checked
 */
data class SiteConfiguration(
    val siteId: Long = 0,
    val title: String? = null,
    val browsingEnabled: Boolean = true,
    val marketingOptInDefault: Boolean = false,
)
