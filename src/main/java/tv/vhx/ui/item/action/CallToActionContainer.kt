/*
 * Shows call-to-action buttons built from a list of states, in a row on tablets and in a column
 * otherwise. Each render throws away the old buttons and builds new ones. On tablets each button
 * gets an equal share of the parent's inner width. Every button after the first is spaced from the
 * one before it. An empty list fades the container out and then removes it from layout, while a
 * non-empty list fades it back in.
 */
package tv.vhx.ui.item.action

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import tv.vhx.R
import tv.vhx.extension.orZero
import tv.vhx.extension.setMargins
import tv.vhx.ui.StatefulView
import tv.vhx.util.Device

class CallToActionContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), StatefulView<CallToActionContainer.State> {

    data class State(
        val callToActionStates: List<CallToActionButton.State>
    )

    /**
     * Each spacing value is read only for the device type that uses it and is null on other types,
     * so phones get gaps above buttons and tablets get gaps to their left.
     */
    private val buttonTopMargin = if (Device.type == Device.Type.PHONE) context.resources.getDimensionPixelSize(R.dimen.browse_item_padding) else null
    private val buttonLeftMargin =
        if (Device.type == Device.Type.TABLET) context.resources.getDimensionPixelSize(R.dimen.browse_item_padding) else null

    private val parentPaddingStart = if (Device.type == Device.Type.TABLET) context.resources.getDimensionPixelSize(R.dimen.tablet_browse_padding) else null
    private val parentPaddingEnd = if (Device.type == Device.Type.TABLET) context.resources.getDimensionPixelSize(R.dimen.tablet_browse_padding) else null

    init {
        orientation = if (Device.isTablet()) HORIZONTAL else VERTICAL
    }

    private fun getTabletLayoutParams(buttonsCount: Int): LayoutParams {
        // Share the parent's inner width evenly among the buttons, minus the gaps between them
        val parentWidth = (parent as? View)?.width.orZero() - (parentPaddingStart.orZero() + parentPaddingEnd.orZero()) -
                buttonLeftMargin.orZero() * (buttonsCount - 1)

        // Example: parent width 1000, paddings of 40 each side, a 16 px margin and three buttons
        // give (1000 - 80 - 32) / 3 = 296 px each, and integer division drops any remainder.
        // render only calls this with a non-empty list, so the count is never zero.
        val buttonWidth = parentWidth / buttonsCount

        return LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            width = buttonWidth
            gravity = Gravity.START
        }
    }

    override fun render(state: State) {
        // Clearing first stops repeated renders from stacking duplicate buttons.
        removeAllViews()

        if (state.callToActionStates.isEmpty()) {
            animate().alpha(0f)
                .setDuration(300L)
                .withEndAction { visibility = View.GONE }.start()
            return
        }

        state.callToActionStates.forEachIndexed { index, ctaState ->
            val button = CallToActionButton(context)
            button.setState(ctaState)
            if (Device.isTablet()) {
                addView(button, getTabletLayoutParams(state.callToActionStates.size))
            } else {
                addView(button)
            }

            // The first button gets no margin, so gaps only fall between buttons, which matches
            // the buttonsCount - 1 gaps taken out of the tablet width.
            button.setMargins(
                top = if (index > 0) buttonTopMargin else null,
                left = if (index > 0) buttonLeftMargin else null
            )
        }

        // Fades back in from whatever alpha an earlier empty render left behind, and makes the
        // view visible again as the fade starts.
        animate()
            .alpha(1f)
            .setDuration(300L)
            .withStartAction { visibility = View.VISIBLE }
            .withEndAction { }.start()
    }
}
