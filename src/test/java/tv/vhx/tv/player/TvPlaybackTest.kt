/*
 * Robolectric tests of TV playback in TvHomeActivity: the transport keys, caption choice, resume
 * positions, and the rule for the previous key. setUp signs in, and play opens a video's details,
 * optionally under a parent collection, and presses its play button. Time moves only when advance
 * idles the main looper, so a position such as 0:05 follows from the seconds advanced. opaqueIcons
 * must run before transport keys are sent, and currentTime reads the position label of the
 * playback controls.
 */
package tv.vhx.tv.player

import android.app.AlertDialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.UserController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.item.ContextParent

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class TvPlaybackTest {

    @Before
    fun setUp() {
        TestApp.start()
        // Every test plays as this signed-in account, whose saved resume positions the tests rely
        // on.
        UserController.signIn("alex@example.com", "secret123").blockingGet()
    }

    /** Opens the details of [videoId] (as its card does) and presses its play [button]. */
    private fun play(videoId: Long, parent: ContextParent?, controller: ActivityController<TvHomeActivity> =
        Robolectric.buildActivity(TvHomeActivity::class.java).setup(), button: String = "Start watching"): TvHomeActivity {
        // The default controller is built and set up when play is called; a test passes its own so
        // it can pause and resume the activity.
        val activity = controller.get()
        // When given, the parent makes the player load that collection's items, which the tests
        // check by the season's items request.
        activity.navigateTo(NavigationTarget.Video(videoId, parent))
        // The play button appears only once the details have loaded.
        assertTrue(TestApp.waitUntil { find(activity.window.decorView, button) != null })
        find(activity.window.decorView, button)!!.performClick()
        return activity
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun key(activity: TvHomeActivity, code: Int) {
        // A full press is a key down followed by a key up.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        // Idling runs the work queued by the key on the main looper before any check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Robolectric's legacy graphics start a Paint (so an icon) at alpha 0 where a device's is 255, and
     * the glue takes only an opaque action icon for an enabled action.
     */
    private fun opaqueIcons(view: View) {
        (view as? ImageView)?.drawable?.takeIf { it.alpha == 0 }?.alpha = 255
        if (view is ViewGroup) for (i in 0 until view.childCount) opaqueIcons(view.getChildAt(i))
    }

    /**
     * Idling for this many seconds moves the looper's clock, and the playback position with it.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The label reads minutes and seconds, such as 0:15.
     */
    private fun currentTime(activity: TvHomeActivity) = activity.findViewById<TextView>(R.id.current_time).text.toString()

    @Test
    fun playsAnEpisodeWithTheTransportControls() {
        UserController.withResumeManager { it.remove(3101).blockingAwait() } // from the start, not the saved 2:00
        val activity = play(3101, ContextParent.Collection.Season(1101))
        assertTrue(TestApp.waitUntil {
            "Departure" in TestApp.texts(activity) && "40:00" in TestApp.texts(activity) && "GET collections/1101/items" in TestApp.server.requests
        })
        // Runs once the controls are on screen and before the first transport key.
        opaqueIcons(activity.window.decorView)
        advance(5)
        // After five seconds of play the video is paused at 0:05, so the next five seconds leave
        // the position unchanged.
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        advance(5)
        // Paused at 0:05, then one fast-forward step (10 s).
        key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // 0:05 plus one 10 s step gives 0:15.
        assertEquals("0:15", currentTime(activity))

        key(activity, KeyEvent.KEYCODE_CAPTIONS)
        val picker = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Position 1 picks the second entry of the caption picker, the en text track.
        picker.listView.performItemClick(null, 1, 1)
        assertEquals("en", VHXApplication.player.selectedTextTrackId)
        // The choice is applied to the player and also saved in the preferences.
        assertEquals("en", VHXApplication.preferences.textTrackId)

        key(activity, KeyEvent.KEYCODE_MEDIA_NEXT)
        // Next moves on to the following episode of the season.
        assertTrue(TestApp.waitUntil { "Crossing" in TestApp.texts(activity) })
    }

    @Test
    fun departureResumesAtItsSavedPositionAndLeavingSavesTheNewOneFirstInContinueWatching() {
        val activity = play(3101, null, button = "Resume watching")
        // Playback starts at 2:00, the position saved for video 3101.
        assertTrue(TestApp.waitUntil { currentTime(activity) == "2:00" })
        advance(5)
        // Leaving playback after five more seconds saves the position with a PUT.
        activity.onBackPressed()
        assertTrue(TestApp.waitUntil { "PUT me/resume/3101" in TestApp.server.requests })
        val first = UserController.withResumeManager { it.refresh().blockingGet() }!!.itemsPage.items.first() as Video
        // 120 s saved plus 5 s played gives 125, and the refreshed resume list puts 3101 first.
        assertEquals(3101L to 125L, first.id to first.position)
    }

    @Test
    fun positionIsKeptOverPauseAndPreviousRestartsPastTenSeconds() {
        val controller = Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        val activity = play(3102, ContextParent.Collection.Season(1101), controller)
        assertTrue(TestApp.waitUntil { "Crossing" in TestApp.texts(activity) && "GET collections/1101/items" in TestApp.server.requests })
        advance(12)
        controller.pause()
        // While the activity is paused, five seconds pass without moving the position.
        advance(5)
        controller.resume()
        assertTrue(TestApp.waitUntil { VHXApplication.player.isPlaying })
        // Resuming continues from the 12 s played before the pause.
        assertEquals("0:12", currentTime(activity))
        key(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        // Past ten seconds, previous seeks to the start of the same episode, which stays on
        // screen.
        assertEquals("0:00", currentTime(activity))
        assertTrue("Crossing" in TestApp.texts(activity))
        key(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        // At 0:00 a second previous moves to the episode before it.
        assertTrue(TestApp.waitUntil { "Departure" in TestApp.texts(activity) })
    }
}
