package tv.vhx.extension

import android.content.Context
import android.graphics.Matrix
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import tv.vhx.util.ui.theme.DebouncedClickListener

private const val FADE_DURATION = 300L

/** Makes the view visible and fades it to full opacity. */
fun View.fadeIn(duration: Long = FADE_DURATION) {
    animate().cancel()
    if (visibility != View.VISIBLE) alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration).start()
}

/** Fades the view out, then hides it (GONE). */
fun View.fadeOut(duration: Long = FADE_DURATION) {
    animate().cancel()
    animate().alpha(0f).setDuration(duration).withEndAction { visibility = View.GONE }.start()
}

/** Detaches the view from its parent, if any. */
fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/** Runs [action] on click; on mobile the view ignores clicks for [delayMillis] after each one. */
fun View.onClick(delayMillis: Long = 1000L, action: () -> Unit) {
    setOnClickListener(DebouncedClickListener(this, delayMillis, action))
}

/** Sets the given relative paddings; a null side keeps its current padding. */
fun View.setPadding(start: Int? = null, top: Int? = null, end: Int? = null, bottom: Int? = null) {
    setPaddingRelative(start ?: paddingStart, top ?: paddingTop, end ?: paddingEnd, bottom ?: paddingBottom)
}

/** Sets the given margins; a null side keeps its current margin. Needs margin layout params. */
fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
    layoutParams = params
}

/** Enabled and clickable at full opacity, or neither at half opacity. */
var View.isFullyEnabled: Boolean
    get() = isEnabled && isClickable
    set(value) {
        isEnabled = value
        isClickable = value
        alpha = if (value) 1f else 0.5f
    }

/** The view's children, in drawing order. */
val ViewGroup.children: List<View> get() = (0 until childCount).map { getChildAt(it) }

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
}

/** Calls [onChanged] (text, start, before, count) on each text change; returns the watcher. */
fun TextView.addOnTextChangedListener(onChanged: (CharSequence?, Int, Int, Int) -> Unit): TextWatcher =
    object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onChanged(s, start, before, count)
        override fun afterTextChanged(s: Editable?) {}
    }.also { addTextChangedListener(it) }

/**
 * Scales the image to fill the view (like CENTER_CROP) but keeps its top edge at the top,
 * centred horizontally; follows later layouts and image changes.
 */
fun ImageView.scaleTopCenter() {
    scaleType = ImageView.ScaleType.MATRIX
    val apply = {
        val image = drawable
        if (image != null && width > 0 && height > 0 && image.intrinsicWidth > 0 && image.intrinsicHeight > 0) {
            val scale = maxOf(width.toFloat() / image.intrinsicWidth, height.toFloat() / image.intrinsicHeight)
            imageMatrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate((width - image.intrinsicWidth * scale) / 2f, 0f)
            }
        }
    }
    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> apply() }
    apply()
}
