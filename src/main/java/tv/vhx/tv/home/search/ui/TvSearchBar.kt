package tv.vhx.tv.home.search.ui

import android.content.Context
import android.speech.SpeechRecognizer
import android.util.AttributeSet
import android.view.View
import androidx.leanback.widget.SearchBar
import tv.vhx.R

/**
 * The leanback search bar with access to its parts: the voice orb (null when voice search is not
 * allowed) and the text field, and a listener of focus entering or leaving the bar.
 */
class TvSearchBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SearchBar(context, attrs, defStyleAttr) {

    /** Voice search needs a recognition service on the device. */
    val allowVoiceSearch: Boolean by lazy { SpeechRecognizer.isRecognitionAvailable(context) }

    val speechOrb: View?
        get() = findViewById<View>(R.id.lb_search_bar_speech_orb)?.takeIf { allowVoiceSearch }

    val searchField: View
        get() = findViewById(R.id.lb_search_text_editor)

    private var hadFocus = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        if (!allowVoiceSearch) findViewById<View>(R.id.lb_search_bar_speech_orb)?.visibility = View.GONE
    }

    /** Calls [onFocusChanged] each time the focus enters (true) or leaves (false) the bar. */
    fun setOnFocusChanged(onFocusChanged: (Boolean) -> Unit) {
        viewTreeObserver.addOnGlobalFocusChangeListener { _, _ ->
            val hasFocusNow = hasFocus()
            if (hasFocusNow != hadFocus) {
                hadFocus = hasFocusNow
                onFocusChanged(hasFocusNow)
            }
        }
    }
}
