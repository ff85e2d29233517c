package tv.vhx.ui.subscription.stepviews

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.onClick
import tv.vhx.ui.access.GateFragment

/**
 * First step of the sign-in overlay and of the offer gates: a title and description ([TITLE],
 * [DESCRIPTION] string arguments) with Sign in / Sign up / Restore buttons, each sending its step event.
 */
class StartStepFragment : StepFragment() {

    private var isAppVersionVisible = false

    /** Shows the app version under the buttons (may be called before the view exists). */
    fun setAppVersionVisible(visible: Boolean) {
        isAppVersionVisible = visible
        findViewById<View>(R.id.start_step_app_version)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun createContentView(viewGroup: ViewGroup?) {
        setTitle(arguments?.getInt(TITLE)?.takeIf { it != 0 } ?: R.string.start_step_title_text)
        setDescription(arguments?.getInt(DESCRIPTION)?.takeIf { it != 0 } ?: R.string.start_step_description_text)
        val context = viewGroup?.context ?: return
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        fun addButton(id: Int, textRes: Int, event: String) = column.addView(Button(context).apply {
            this.id = id
            setText(textRes)
            onClick { sendStepEvent(event) }
        })
        addButton(R.id.start_step_sign_in_button, R.string.start_step_sign_in_button, GateFragment.SIGN_IN_REQUESTED)
        addButton(R.id.start_step_sign_up_button, R.string.start_step_sign_up_button, GateFragment.SIGN_UP_REQUESTED)
        addButton(R.id.start_step_restore_button, R.string.start_step_restore_button, GateFragment.CUSTOMER_FOUND)
        column.addView(TextView(context).apply {
            id = R.id.start_step_app_version
            text = VHXApplication.displayVersion
            setTextColor(context.getColor(R.color.white)) // readable on the step's dark background
        })
        viewGroup.addView(column, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setAppVersionVisible(isAppVersionVisible)
    }

    /** Back in the foreground: the buttons are shown again (a step may have left them loading). */
    override fun onEnteredForeground() {
        super.onEnteredForeground()
        hideLoading()
    }

    companion object {
        private const val TITLE = "StartStepFragment.title"
        private const val DESCRIPTION = "StartStepFragment.description"

        fun newInstance(titleRes: Int, descriptionRes: Int) = StartStepFragment().apply {
            arguments = bundleOf(TITLE to titleRes, DESCRIPTION to descriptionRes)
        }
    }
}
