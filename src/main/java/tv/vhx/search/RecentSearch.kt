/*
 * Keeps up to 15 recent search strings in a private shared-preferences file, each stored under the
 * millisecond timestamp at which it was added. Adding skips blank or already-stored text and
 * evicts the smallest timestamp when 15 are present. Reading sorts keys so the newest search comes
 * first, and clearing removes one entry whose value matches.
 */
package tv.vhx.search

import android.content.Context
import tv.vhx.VHXApplication

object RecentSearch {
    private const val PREF_NAME = "Search"
    private const val MAX_RECENT = 15

    fun addRecentSearch(text: String): Boolean {

        if (text.isNullOrBlank()) {
            return false
        }

        val sharedPreferences = VHXApplication.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        sharedPreferences.all.apply {
            if (containsValue(text)) {
                return false
            }

            val editor = sharedPreferences.edit()

            // With 15 entries stored, one is removed before the put, so a full list stays at 15
            // after the add.
            if (size >= MAX_RECENT) {
                // Evicts the oldest search (smallest timestamp key).
                editor.remove(toSortedMap(compareBy { it.toLong() }).firstKey())
            }

            editor.putString(System.currentTimeMillis().toString(), text).commit()
            return true
        }
    }

    fun clearRecentSearch(text: String) {
        val sharedPreferences = VHXApplication.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        for (item in sharedPreferences.all) {
            if (item.value == text) {
                editor.remove(item.key)
                // Stops after the first match, so only one entry with that text is removed.
                break
            }
        }

        editor.commit()
    }

    fun getRecentSearches(): MutableList<String> {
        val sharedPreferences = VHXApplication.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Negating each numeric key sorts descending, so the largest timestamp comes first.
        return sharedPreferences.getAll().toSortedMap(compareBy { -it.toLong() }).values.map { it.toString() }.toMutableList()
    }

}
