/*
 * Shows a themed network-error panel whose retry button fades in and out of a container and is
 * swapped for a spinner while a retry loads. Callers attach it with showOnContainer, call
 * startLoading when a retry begins and stopLoading when it ends; startedLoading links the two so
 * the spinner stays up for at least two seconds.
 */
package tv.vhx.util.connectivity

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.extension.removeFromParent
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class NetworkErrorView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    companion object {
        const val ANIMATION_DURATION = 200L
        /**
         * Floor on spinner time: stopLoading waits out whatever remains of it since startLoading.
         */
        private const val MINIMUM_LOADING_DURATION = 2000L
    }

    var onRetryButtonListener: (() -> Unit)? = null

    @JvmName("setRetryButtonListener")
    fun setOnRetryButtonListener(listener: () -> Unit) {
        onRetryButtonListener = listener
    }

    /**
     * Stays 0 until startLoading runs, so an earlier stopLoading sees a huge elapsed time and uses
     * no delay.
     */
    private var startedLoading: Long = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.network_error, this, true)

        findViewById<ImageView>(R.id.wifi_image).setColorFilter(ThemeManager.getAttributeColor(context, R.attr.primaryTextColor))

        val resetTimeMillis = TimeUnit.SECONDS.toMillis(1)
        // On mobile the button stops taking clicks for one second after a tap, but the listener
        // still runs for that tap.
        button.setOnClickListener {
            if (Device.isMobile()) {
                button.isClickable = false
                button.postDelayed({ button.isClickable = true }, resetTimeMillis)
            }
            onRetryButtonListener?.invoke()
        }
    }

    fun dismiss(removeFromParent: Boolean = true) {
        animate().apply {
            alpha(0f)
            setDuration(ANIMATION_DURATION)
            // Detaching waits for the fade to finish so the panel is not cut off mid-animation.
            withEndAction { if (removeFromParent) this@NetworkErrorView.removeFromParent() }
            start()
        }
    }

    fun showOnContainer(container: ViewGroup) {
        // Set transparent before adding so the panel fades in instead of flashing at full opacity.
        alpha = 0f
        container.addView(this)
        animate().apply {
            alpha(1f)
            setDuration(ANIMATION_DURATION)
            start()
        }
    }

    fun startLoading() {
        button.post {
            button.animate().apply {
                alpha(0f)
                setDuration(300L)
                withEndAction { button.visibility = View.INVISIBLE }
                start()
            }

            spinner.animate().apply {
                alpha(1f)
                setDuration(300L)
                withStartAction { spinner.visibility = View.VISIBLE }
                withEndAction { spinner.visibility = View.VISIBLE }
                start()
            }
        }

        // Recorded at once, not when the posted animation actually runs.
        startedLoading = System.currentTimeMillis()
    }

    fun stopLoading() {
        val timeSinceStartedLoading = System.currentTimeMillis() - startedLoading
        // Example: stopping 500 ms after start gives 2000 - 500 = 1500 ms; after 3000 ms, max
        // clamps to 0.
        val delay = maxOf(0L, MINIMUM_LOADING_DURATION - timeSinceStartedLoading)
        button.postDelayed({
            button.animate().apply {
                alpha(1f)
                setDuration(300L)
                withStartAction { button.visibility = View.VISIBLE }
                withEndAction { button.visibility = View.VISIBLE }
                start()
            }

            spinner.animate().apply {
                alpha(0f)
                setDuration(300L)
                withEndAction { spinner.visibility = View.INVISIBLE }
                start()
            }
        }, delay)
    }

    /**
     * Looked up on each access rather than cached.
     */
    private val button: Button
        get() = findViewById(R.id.refresh_button)

    private val spinner: ProgressBar
        get() = findViewById(R.id.refresh_loading)

}
