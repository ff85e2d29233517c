package tv.vhx.util

import tv.vhx.VHXApplication

/**
 * A hidden search command that points the app at another content API: searching
 * `::api <url>` (e.g. `::api http://localhost:8080/`) saves the address and calls onSwitch.
 */
object SwitchApiBaseUrl {

    private const val PREFIX = "::api "

    /** Returns true when [query] was the switch command (then it is no search). */
    fun check(query: String, onSwitch: () -> Unit): Boolean {
        if (!query.startsWith(PREFIX)) return false
        val url = query.removePrefix(PREFIX).trim()
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        VHXApplication.preferences.apiBaseUrl = url
        onSwitch()
        return true
    }
}
