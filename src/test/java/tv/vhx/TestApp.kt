package tv.vhx

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.stub.ContentApiServer

/** The content API stand-in shared by the tests, and helpers to wait for and read the screen. */
object TestApp {

    /** The server of the running test, fresh from the data file. */
    lateinit var server: ContentApiServer

    /** Starts a fresh server and points the app at it (call it in each test's setup, before the app starts). */
    fun start(): ContentApiServer {
        if (::server.isInitialized) server.stop()
        server = ContentApiServer().start()
        System.setProperty("vhx.api.base.url", server.baseUrl)
        System.setProperty("vhx.analytics.base.url", server.analyticsUrl)
        // A test's app was created before this call (analytics read their address then); the device runner's is not yet
        org.robolectric.RuntimeEnvironment.application?.let(tv.vhx.api.analytics.AnalyticsClient::init)
        // Robolectric empties the main looper between tests: a post of the app-wide unlocked-products LiveData left
        // there would keep it from posting again (its pending value is never taken).
        ReflectionHelpers.setField(unlockedProductIds, "mPendingData", notSet)
        return server
    }

    /** LiveData's "no value pending" marker. */
    private val notSet: Any = ReflectionHelpers.getStaticField(LiveData::class.java, "NOT_SET")

    /**
     * The app-wide unlocked-products LiveData, its post made to deliver only a pending value: a post that an earlier
     * test's late work left queued when [start] empties the pending value would otherwise hand its observers the marker.
     */
    private val unlockedProductIds by lazy {
        AccessApiClient.unlockedProductIdsLiveData.also { liveData ->
            val post = ReflectionHelpers.getField<Runnable>(liveData, "mPostValueRunnable")
            ReflectionHelpers.setField(liveData, "mPostValueRunnable", Runnable {
                if (ReflectionHelpers.getField<Any>(liveData, "mPendingData") !== notSet) post.run()
            })
        }
    }

    /** Runs the main looper while background work (HTTP) goes on, until [done] or [millis] pass. */
    fun waitUntil(millis: Long = 5000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Lets the app's clock run 600 ms (animations, debounces), then background work a moment. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        waitUntil(300)
    }

    /** The texts of the shown views of [activity]. */
    fun texts(activity: Activity): List<String> = mutableListOf<String>().apply {
        fun walk(view: View) {
            if (!view.isShown) return
            (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }?.let(::add)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
    }
}
