/*
 * Builds a scrolling column in code. Four switches read their starting state from preferences and
 * write each change straight back. The version switch and the sign-out button only report to the
 * host's callback, while help opens the help centre first and then reports. The callback is an
 * optional plain field, so actions that happen before setSettingsPreferencesActionCallback, or
 * after the fragment is recreated, reach no one. onResume re-checks whether sign-out should show
 * and resets the bottom padding each time the screen returns.
 */
package tv.vhx.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.SwitchCompat
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.browse.AutoScrollEnabledPreference
import tv.vhx.support.ZendeskHelper

/**
 * The profile tab's settings list: playback switches kept in preferences, show/hide the app
 * version, help, and sign out (while signed in). Actions the host handles go to the callback.
 */
class SettingsFragment : BaseFragment() {

    /**
     * SHOW_VERSION and HIDE_VERSION come from the two positions of the version switch. SIGN_OUT
     * and HELP come from the buttons.
     */
    enum class SettingsPreferenceAction { SIGN_OUT, HIDE_VERSION, SHOW_VERSION, HELP }

    /**
     * Null until the host sets it. Each invoke is null-safe, so while it is unset actions still
     * change preferences but tell the host nothing.
     */
    private var callback: ((SettingsPreferenceAction) -> Unit)? = null

    fun setSettingsPreferencesActionCallback(callback: (SettingsPreferenceAction) -> Unit) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Each switch gets an id, a label, a starting state and a listener. The listener is
        // attached after isChecked, so setting the starting state does not fire onChange.
        fun addSwitch(id: Int, textRes: Int, checked: Boolean, onChange: (Boolean) -> Unit) = list.addView(SwitchCompat(context).apply {
            this.id = id
            setText(textRes)
            isChecked = checked
            setOnCheckedChangeListener { _: CompoundButton, isChecked -> onChange(isChecked) }
        })
        val prefs = VHXApplication.preferences
        addSwitch(R.id.settings_autoplay, R.string.settings_autoplay_text, prefs.autoplay) { prefs.autoplay = it }
        addSwitch(R.id.settings_continuous_playback, R.string.settings_continuous_playback_text, prefs.continuousPlayback) { prefs.continuousPlayback = it }
        addSwitch(R.id.settings_background_audio, R.string.settings_background_audio_text, prefs.backgroundAudio) { prefs.backgroundAudio = it }
        // A delegated local whose reads and writes go through AutoScrollEnabledPreference. A null
        // value, meaning never set, counts as off.
        var autoScroll: Boolean? by AutoScrollEnabledPreference(context)
        addSwitch(R.id.settings_auto_scroll, R.string.settings_auto_scroll_text, autoScroll == true) { autoScroll = it }
        // The version switch always starts checked. Only a toggle tells the host, as SHOW_VERSION
        // when checked and HIDE_VERSION when unchecked.
        addSwitch(R.id.settings_show_version, R.string.settings_show_version_text, true) {
            callback?.invoke(if (it) SettingsPreferenceAction.SHOW_VERSION else SettingsPreferenceAction.HIDE_VERSION)
        }
        list.addView(Button(context).apply {
            id = R.id.settings_help
            setText(R.string.settings_help_text)
            setOnClickListener {
                ZendeskHelper.openZendeskActivity(context)
                callback?.invoke(SettingsPreferenceAction.HELP)
            }
        })
        list.addView(Button(context).apply {
            id = R.id.settings_sign_out
            setText(R.string.settings_sign_out_text)
            setOnClickListener { callback?.invoke(SettingsPreferenceAction.SIGN_OUT) }
        })
        return ScrollView(context).apply { addView(list) }
    }

    override fun onResume() {
        super.onResume()
        // Sign out is offered only while signed in; re-checked whenever the profile comes back.
        findViewById<View>(R.id.settings_sign_out)?.visibility =
            if (VHXApplication.preferences.isLoggedIn) View.VISIBLE else View.GONE
        // Recomputed on each resume, since the tab bar's height comes from the host.
        updateBottomPadding()
    }

    /** Keeps the list clear of the host's bottom tab bar. */
    fun updateBottomPadding() {
        // With no home activity, the bottom padding is 0. The other sides keep their current
        // padding.
        view?.let { it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, homeActivity?.tabBarHeight ?: 0) }
    }
}
