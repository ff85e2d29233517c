package tv.vhx.api

/**
 * Holder of the app's obfuscated strings (the analytics tokens). It decodes nothing here:
 * every string answers null, so the analytics token stays empty.
 */
object Obfuscator {
    @Suppress("UNUSED_PARAMETER")
    fun strDecrypt(encrypted: String): String? = null
}
