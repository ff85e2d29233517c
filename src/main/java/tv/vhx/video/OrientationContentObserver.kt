/*
 * Turns the orientation manager's sensor listening on or off to match the system auto-rotate
 * setting, and runs its change callbacks on the main thread's handler.
 */
package tv.vhx.video

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/**
 * Follows the system auto-rotate setting: the [orientationManager] listens to the sensor only while
 * auto-rotate is on.
 */
class OrientationContentObserver(
        context: Context,
        private val orientationManager: OrientationManager
) : ContentObserver(Handler(Looper.getMainLooper())) {

    private val contentResolver = context.applicationContext.contentResolver

    override fun onChange(selfChange: Boolean) {
        // The setting reads 1 when auto-rotate is on. A missing setting defaults to 0, which
        // counts as off.
        val autoRotate = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
        if (autoRotate) {
            orientationManager.enable()
        } else {
            // The remembered orientation is dropped when rotation is switched off, so no earlier
            // reading is kept.
            orientationManager.lastOrientation = null
            orientationManager.disable()
        }
    }
}
