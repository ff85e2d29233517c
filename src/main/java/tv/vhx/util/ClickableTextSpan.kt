package tv.vhx.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/** A span that runs [onClick] when tapped; underlined only when [underline] is true. */
class ClickableTextSpan(
    private val underline: Boolean = false,
    private val onClick: () -> Unit,
) : ClickableSpan() {

    override fun onClick(widget: View) = onClick()

    override fun updateDrawState(paint: TextPaint) {
        super.updateDrawState(paint)
        paint.isUnderlineText = underline
    }
}
