package tv.vhx.video

/**
 * Thrown when the content can't be watched from the user's country.
 */
class GeoBlockedContentException(message: String? = "This content is not available in your region") : Exception(message)
