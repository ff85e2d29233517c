package com.valrebex.bigpicturesdk.config

import com.valrebex.bigpicturesdk.utils.globalinfo.GlobalAttributesProvider

/** The app's version as reported in the default User-Agent. */
class ApplicationVersion(val fullVersion: String)

class AppVersion(val version: ApplicationVersion)

/**
 * SDK settings. A blank [tokenId] means no Authorization header; a null [baseUrl] means the
 * API's default host.
 */
class Configuration(
    sdkApplicationVersion: ApplicationVersion,
    baseUrl: String?,
    tokenId: String?,
    val isEnabled: Boolean,
    globalAttributes: GlobalAttributesProvider,
    val userAgent: String? = null,
    val enableDebugLogging: Boolean = false
) {
    val appVersion = AppVersion(sdkApplicationVersion)
    val fresnelBaseUrl: String? = baseUrl
    val authorizationToken: String? = tokenId?.takeIf { it.isNotBlank() }
    val globalAttributesProvider: GlobalAttributesProvider = globalAttributes
}
