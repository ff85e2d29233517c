/*
 * Singleton callback that takes a site configuration or an error and does nothing with either.
 */
package tv.vhx.ui.access

import tv.vhx.util.SiteConfiguration

internal object IgnoreSiteConfigResult : Function2<SiteConfiguration?, Throwable?, Unit> {
    override fun invoke(siteConfiguration: SiteConfiguration?, throwable: Throwable?) { /* ignore */ }
}
