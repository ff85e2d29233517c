/*
 * Stores an optional boolean as a property delegate over the private "vhx_preferences" file. Any
 * property declared with `by` reads and writes the one key, and a missing key stands for null.
 */
package tv.vhx.browse

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Whether carousels scroll by themselves, kept in shared preferences; null until set (= off). */
class AutoScrollEnabledPreference(context: Context) : ReadWriteProperty<Any?, Boolean?> {

    private val prefs = context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE)

    /**
     * contains is checked first, so an unset key gives null rather than the false default of
     * getBoolean.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean? =
        if (prefs.contains(KEY)) prefs.getBoolean(KEY, false) else null

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean?) {
        prefs.edit().apply { if (value == null) remove(KEY) else putBoolean(KEY, value) }.apply()
    }

    companion object {
        const val KEY = "auto_scroll_enabled"
    }
}
