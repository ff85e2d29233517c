/*
 * Advances the list by one item every twelve seconds while it is attached, shown and allowed by a
 * stored preference. A one-shot Rx timer drives each step. Any scroll that leaves the idle state
 * cancels the timer. Returning to idle records the first visible position and starts a new timer,
 * so each finished smooth scroll leads into the next. The position lives in the companion object,
 * so every instance shares it, and it is restored when a view is reattached.
 */
package tv.vhx.browse

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.core.view.doOnPreDraw
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.util.SafeLinearLayoutManager

class AutoScrollableRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Handle for the pending timer; it is replaced on each reschedule and disposed on detach or
     * when a scroll starts.
     */
    private var disposable: Disposable? = null

    /**
     * Read on every reschedule; null or false means no timer is started.
     */
    private var autoScrollEnabledPreference: Boolean? by AutoScrollEnabledPreference(context)

    init {
        addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {
                // Restores the shared position before the timer restarts.
                scrollToPosition(currentPosition)
                rescheduleAutoScroll()
            }

            override fun onViewDetachedFromWindow(v: View?) {
                stopAutoScroll()
            }
        })

        addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == SCROLL_STATE_IDLE) {
                    (layoutManager as? SafeLinearLayoutManager)?.let {
                        // Keeps the shared position in step with user drags as well as with
                        // automatic steps.
                        currentPosition = it.findFirstVisibleItemPosition()
                    }
                    rescheduleAutoScroll()
                } else {
                    stopAutoScroll()
                }
            }
        })
    }

    override fun scrollToPosition(position: Int) {
        super.scrollToPosition(position)

        currentPosition = position
    }

    private fun rescheduleAutoScroll() {
        stopAutoScroll()

        if (autoScrollEnabledPreference == true) {
            // The timer emits once; errors are swallowed by the empty handler.
            disposable = Observable.timer(AUTO_SCROLL_INTERVAL_IN_SECS, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    if (isShown) {
                        smoothScrollToNext()
                    } else {
                        // When hidden, the timer is re-armed only after the next pre-draw pass
                        // rather than at once.
                        doOnPreDraw {
                            rescheduleAutoScroll()
                        }
                    }
                }.subscribeBy(onError = {})
        }
    }

    private fun stopAutoScroll() {
        disposable?.dispose()
    }

    private fun smoothScrollToNext() {
        val scrollLayoutManager = layoutManager as? SafeLinearLayoutManager

        scrollLayoutManager?.let { manager ->
            val firstVisibleItemPosition = manager.findFirstVisibleItemPosition()

            // On the last item nothing scrolls, so no idle event follows and auto-scroll stays off
            // until the user scrolls again.
            if (firstVisibleItemPosition == manager.itemCount - 1) {
                stopAutoScroll()
                return
            }

            // Speed is milliseconds per pixel: at 480 dpi, 60 / 480 gives 0.125 ms per pixel.
            val linearSmoothScroller = object : LinearSmoothScroller(context) {
                // Scroll speed scaled by the screen density
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                    SMOOTH_SCROLL_SPEED / displayMetrics.densityDpi
            }.apply {
                // With item 3 first visible, the target is 4.
                targetPosition = firstVisibleItemPosition + 1
            }
            manager.startSmoothScroll(linearSmoothScroller)
        }
    }

    companion object {
        private const val AUTO_SCROLL_INTERVAL_IN_SECS = 12L

        private var currentPosition = 0
        private const val SMOOTH_SCROLL_SPEED = 60F
    }
}
