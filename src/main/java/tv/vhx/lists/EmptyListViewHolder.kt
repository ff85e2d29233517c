/*
 * Builds the empty-list row entirely in code as a centred vertical LinearLayout. init adds its
 * children top to bottom: the message, Explore, then the two sign-up buttons, but only when
 * showSignUp is true. Each button gets its own listener class, constructed with the button,
 * CLICK_DELAY_MILLIS and this holder.
 */
package tv.vhx.lists

import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

/**
 * The row of an empty library list (My List, purchases): a message, an Explore button, and sign-up
 * buttons (the second, "alt" one, for signed-out users) reported to [actionListener].
 */
class EmptyListViewHolder(
        parent: ViewGroup,
        @StringRes messageRes: Int,
        val actionListener: ActionListener,
        showSignUp: Boolean = false,
) : RecyclerView.ViewHolder(LinearLayout(parent.context).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(48, 96, 48, 48)
    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
}) {

    // Implemented by LibraryFragment, which switches to the browse tab on Explore and opens the
    // sign-up gate on Sign up.
    interface ActionListener {
        fun onExploreButtonPressed()
        fun onSignUpButtonPressed()
    }

    init {
        val layout = itemView as LinearLayout
        layout.addView(TextView(layout.context).apply { setText(messageRes) })
        layout.addView(button(layout, R.string.empty_list_explore_button) { EmptyListViewHolderExploreClickListener(it, CLICK_DELAY_MILLIS, this) })
        if (showSignUp) {
            layout.addView(button(layout, R.string.empty_list_sign_up_button) { EmptyListViewHolderSignUpClickListener(it, CLICK_DELAY_MILLIS, this) })
            layout.addView(button(layout, R.string.empty_list_sign_up_alt_button) { EmptyListViewHolderSignUpAltClickListener(it, CLICK_DELAY_MILLIS, this) })
        }
    }

    // The listener factory receives the button being built, so each listener is created with a
    // reference to its own button.
    private fun button(layout: LinearLayout, @StringRes textRes: Int, listener: (Button) -> android.view.View.OnClickListener) =
            Button(layout.context).apply {
                setText(textRes)
                setOnClickListener(listener(this))
            }

    private companion object {
        /**
         * The same 1000 ms delay is passed to every button's listener.
         */
        const val CLICK_DELAY_MILLIS = 1000L
    }
}
