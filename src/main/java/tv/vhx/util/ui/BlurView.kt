package tv.vhx.util.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Shows a blurred, darkened copy of another view (the blur source) behind dialogs: the source is
 * drawn into a bitmap at 1/[DOWNSCALE] size and stretched back with filtering.
 */
class BlurView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var source: ViewGroup? = null
    private var snapshot: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    fun setBlurSource(source: ViewGroup) {
        this.source = source
        snapshot = null
        invalidate()
    }

    private fun takeSnapshot(): Bitmap? {
        val view = source ?: return null
        if (view.width == 0 || view.height == 0) return null
        return Bitmap.createBitmap(maxOf(1, view.width / DOWNSCALE), maxOf(1, view.height / DOWNSCALE), Bitmap.Config.ARGB_8888).also {
            Canvas(it).apply { scale(1f / DOWNSCALE, 1f / DOWNSCALE) }.let(view::draw)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = snapshot ?: takeSnapshot()?.also { snapshot = it }
        bitmap?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), paint) }
        canvas.drawColor(Color.argb(0x99, 0, 0, 0))
    }

    private companion object {
        const val DOWNSCALE = 8
    }
}
