package tv.vhx.util.ui.dialog

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import tv.vhx.util.ui.theme.ThemeManager

/**
 * A bottom sheet whose content sits on a card with rounded top corners. Subclasses put their
 * views into the card (a vertical LinearLayout) in [onCreateCardView].
 */
abstract class RoundedBottomSheetDialogFragment : BottomSheetDialogFragment() {

    abstract fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val radius = 16 * context.resources.displayMetrics.density
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(ThemeManager.getAttributeColor(context, com.google.android.material.R.attr.colorSurface))
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
            }
            clipToOutline = true
        }
        onCreateCardView(inflater, card, savedInstanceState)
        return card
    }

    override fun onStart() {
        super.onStart()
        // The sheet's own container is made see-through so the card's corners show.
        (view?.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
    }
}
