/*
 * A full-screen dialog that shows a styled message over a blurred view of the screen behind it.
 * The text is set through newInstance before the dialog is shown and is applied to the message
 * view once that view exists. onCreateView picks the blur source from the activity's fragments and
 * fades the blur in. onStart then stretches the window and sets its fade animation.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.util.ui.BlurView

class TvMessageDialog : DialogFragment() {

    /**
     * Held only in this field, as set by newInstance; if it is null, the message view shows no
     * text.
     */
    private var message: SpannableString? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set before the dialog is built, which happens after onCreate.
        setStyle(STYLE_NORMAL, R.style.TvMessageDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.tv_dialog_message, container, false)

        // Blur the fragment on top of the back stack behind the dialog and fade the blur in
        activity?.supportFragmentManager?.let { fragmentManager ->
            val count = fragmentManager.backStackEntryCount
            val list = fragmentManager.fragments

            // The index is the back-stack count minus one. With two entries, the second fragment
            // is used; with an empty back stack, index -1 gives null and no blur is set up.
            list.getOrNull(count - 1)?.let { currentFragment ->
                rootView?.findViewById<BlurView>(R.id.blurView)?.let { blurView ->
                    blurView
                        .apply { alpha = 0F }
                        .apply { (currentFragment.view as? ViewGroup)?.let { setBlurSource(it) } }
                        .animate()
                            .alpha(1F)
                            .setDuration(300)
                            .withStartAction { blurView.visibility = View.VISIBLE }
                            .withEndAction { }
                            .start()
                }
            }
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()

        // Both axes match the parent, so the blurred backdrop covers the whole screen.
        dialog?.window?.let { window ->
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            window.setWindowAnimations(R.style.TvDialogFadeAnimation)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.message)?.apply {
            text = message
        }
    }

    fun show(fm: FragmentManager) {
        // The transaction is tagged with the class's canonical name.
        show(fm, javaClass.canonicalName)
    }

    companion object {
        fun newInstance(message: SpannableString) = TvMessageDialog().apply {
            this.message = message
        }
    }
}
