/*
 * Turns raw device tilt into portrait or one of the two landscape orientations and passes it to
 * setOrientation once it has held for 200 ms. Each new orientation restarts the timer, and the
 * callback runs on the main thread. Callers pair onResume and onPause, which register and remove
 * an observer on the accelerometer-rotation setting.
 */
package tv.vhx.video

import android.content.Context
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.OrientationEventListener

import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import tv.vhx.util.Device

class OrientationManager(
        context: Context,
        val setOrientation: (Int) -> Unit
) : OrientationEventListener(context.applicationContext) {

    /**
     * Restored by undoOrientationChanges: sensor-driven on tablets, fixed portrait elsewhere.
     */
    private val originalOrientation = if (Device.isTablet()) {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR
    } else {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private val contentObserver = OrientationContentObserver(context, this)
    internal var lastOrientation: Int? = null
    private var timerDisposable: Disposable? = null

    override fun onOrientationChanged(orientation: Int) {
        val newOrientation = when {
            // For example, 90 degrees gives reverse landscape and 270 gives landscape; 136..225
            // and -1 (unknown) return without change.
            orientation in 0..45 || orientation in 316..360 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            orientation in 46..135 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            orientation in 226..315 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> return
        }

        val orient = lastOrientation
        // The first reading only records a baseline and never calls setOrientation.
        if (orient == null) {
            lastOrientation = newOrientation
        } else if (newOrientation != orient) {
            lastOrientation = newOrientation
            // Disposing the pending timer means a quick back-and-forth tilt applies only the last
            // orientation.
            timerDisposable?.dispose()
            val observable = Observable.timer(200, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
            timerDisposable = observable.subscribe { setOrientation(newOrientation) }
        }
    }

    fun onPause(context: Context) {
        this.disable()
        runCatching {
            context.contentResolver.unregisterContentObserver(contentObserver)
        }
    }

    fun onResume(context: Context) {
        // Calls the observer once before registering, so it handles the current setting without
        // waiting for a change.
        contentObserver.onChange(false)
        context.contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, contentObserver
        )
    }

    fun undoOrientationChanges() {
        setOrientation(originalOrientation)
    }

}
