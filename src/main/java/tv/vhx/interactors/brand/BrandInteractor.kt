package tv.vhx.interactors.brand

import tv.vhx.api.client.VimeoOTTApiClient

/** The brand's (site's) services. */
object BrandInteractor {
    val siteApiClient: VimeoOTTApiClient = VimeoOTTApiClient()

    /** Call form of [siteApiClient] used by some callers. */
    @JvmName("siteApiClientOf")
    fun getSiteApiClient(): VimeoOTTApiClient = siteApiClient
}
