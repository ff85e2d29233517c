/*
 * Shows one CallToAction as a button. State.from copies the action's label and wraps the press so
 * that the handler receives the CallToAction itself. render applies the label, enabled state, font
 * and background from the style on every call, and it replaces the click listener each time.
 */
package tv.vhx.ui.item.action

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import tv.vhx.ui.StatefulView

/** A call to action button; its [State.style] sets the look, [Style.Info] is not pressable. */
class CallToActionButton(context: Context) : AppCompatButton(context), StatefulView<CallToActionButton.State> {

    enum class Style { Primary, Secondary, Info }

    data class State(@StringRes val titleRes: Int, val style: Style, val onClick: () -> Unit) {
        companion object {
            fun from(cta: CallToAction, style: Style, onClick: (CallToAction) -> Unit) =
                    State(cta.titleRes, style) { onClick(cta) }
        }
    }

    override fun render(state: State) {
        setText(state.titleRes)
        // A disabled button does not deliver clicks, so the onClick of an Info state does not run.
        isEnabled = state.style != Style.Info
        setTypeface(null, if (state.style == Style.Primary) Typeface.BOLD else Typeface.NORMAL)
        // Primary keeps its existing background and is bold; other styles are plain text on a
        // transparent background.
        if (state.style != Style.Primary) setBackgroundColor(Color.TRANSPARENT)
        setOnClickListener { state.onClick() }
    }
}
