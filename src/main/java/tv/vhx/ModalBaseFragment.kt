package tv.vhx

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import tv.vhx.util.Device

/**
 * A screen that, in modal layout (tablets), shows its content as a centred card [modalWidth]
 * wide over a dimmed background; pressing the background calls [onDimBackgroundPressed].
 * Without modal layout the content fills the screen.
 */
abstract class ModalBaseFragment : BaseFragment() {

    private var useModalLayout = false

    /** The screen's own layout, inside the modal container. */
    var contentView: View? = null
        private set

    /** The dimmed background behind the card; null without a view. */
    var dimBackgroundView: View? = null
        private set

    /** Width of the card in modal layout: 80% of the screen's shorter side. */
    val modalWidth: Int get() = (Device.smallerScreenDimension * 0.8f).toInt()

    /** Chooses the modal layout (before inflating, or later to switch the current view). */
    fun setUseModalLayout(useModalLayout: Boolean) {
        this.useModalLayout = useModalLayout
        applyModalLayout()
    }

    override fun inflate(inflater: LayoutInflater, @LayoutRes layoutRes: Int, container: ViewGroup?): View =
        createModalContainer(inflater, inflater.inflate(layoutRes, container, false), container)

    /** Wraps [content] in the container that can show it as a modal card. */
    fun createModalContainer(inflater: LayoutInflater, content: View, container: ViewGroup?): View {
        val context = inflater.context
        contentView = content
        dimBackgroundView = View(context).apply {
            setBackgroundColor(Color.argb(0x99, 0, 0, 0))
            setOnClickListener { onDimBackgroundPressed() }
        }
        return FrameLayout(context).apply {
            addView(dimBackgroundView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }.also { applyModalLayout() }
    }

    private fun applyModalLayout() {
        val content = contentView ?: return
        dimBackgroundView?.visibility = if (useModalLayout) View.VISIBLE else View.GONE
        content.layoutParams = (content.layoutParams as? FrameLayout.LayoutParams)?.apply {
            width = if (useModalLayout) modalWidth else ViewGroup.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER
        }
    }

    /** The dimmed background was pressed; by default it acts as the back key (host first). */
    open fun onDimBackgroundPressed() {
        @Suppress("DEPRECATION")
        activity?.onBackPressed()
    }

    /** A toolbar menu item was selected; true when handled. */
    open fun onToolbarOptionsItemSelected(item: MenuItem): Boolean = false

    override fun onDestroyView() {
        super.onDestroyView()
        contentView = null
        dimBackgroundView = null
    }
}
