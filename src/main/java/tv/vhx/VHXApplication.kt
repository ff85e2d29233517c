package tv.vhx

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.core.VimeoVideoPlayer
import tv.vhx.api.analytics.AnalyticsClient

/**
 * The app: keeps the process-wide context, preferences and player, and starts analytics.
 */
class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences = VHXPreferences(this)
        playerInstance = null
        AnalyticsClient.init(this)
        // Site settings and the signed-in user's access; a failure keeps the saved state.
        tv.vhx.api.client.remote.AccessApiClient.updateSiteConfig().subscribe({}, {})
        if (preferences.isLoggedIn) tv.vhx.controllers.UserController.refreshUser().subscribe({}, {})
    }

    companion object {
        private lateinit var instance: VHXApplication
        private var playerInstance: VimeoVideoPlayer? = null

        val context: Context @JvmName("appContext") get() = instance

        @JvmStatic
        fun getContext(): Context = instance

        lateinit var preferences: VHXPreferences
            private set

        /** The one video player of the app, made on first use. */
        val player: VimeoVideoPlayer
            get() = playerInstance ?: VimeoVideoPlayer(context).also { playerInstance = it }

        /** No Google Cast here: always null. */
        val castManager: CastManager? = null

        val uiHandler = Handler(Looper.getMainLooper())

        val displayVersion: String @JvmName("displayVersionValue") get() = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

        fun getDisplayVersion(): String = displayVersion

        /** True when the content API is not the production one (a QA or local server). */
        fun isUsingQaServer(): Boolean = preferences.apiBaseUrl != VHXPreferences.DEFAULT_API_BASE_URL

        fun getString(@StringRes resId: Int, vararg formatArgs: Any): String = context.getString(resId, *formatArgs)

        @ColorInt
        fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(context, resId)

        fun showToast(@StringRes resId: Int) = showToast(getString(resId))

        /** Shows a short toast; safe to call from any thread. */
        fun showToast(text: String) {
            uiHandler.post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
        }
    }
}
