/*
 * Robolectric tests of OttDialog as shown by the TV and phone homes when playback is refused or
 * content fails to load. Fragments are collected recursively through every child fragment manager,
 * so a dialog added by a nested fragment is found too, and dialogTexts and click act on the last
 * listed OttDialog that is still added. refusedPlayback runs the same too-many-devices path on
 * both platforms: the refusal for video 3004, its help link, a retry that repeats the delivery
 * request, then Manage devices and Confirm, which sign the account out.
 */
package tv.vhx.tv.home

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.controllers.UserController
import tv.vhx.home.HomeActivity
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget

@RunWith(RobolectricTestRunner::class)
class OttDialogTest {

    @Before
    fun setUp() {
        TestApp.start()
    }

    /**
     * Pre-order walk: each fragment is listed before the fragments of its own child manager.
     */
    private fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

    /** The texts of the newest OttDialog shown. */
    private fun dialogTexts(activity: FragmentActivity): List<String> =
        activity.supportFragmentManager.all().filterIsInstance<OttDialog>().lastOrNull { it.isAdded }?.view?.let(::texts).orEmpty()

    private fun texts(view: View): List<String> = when {
        // isShown also checks the ancestors, so a hidden view and its whole subtree add no text.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A match must be shown as well as have the exact text.
     */
    private fun find(view: View, text: String): View? = if (view is TextView && view.text.toString() == text && view.isShown) view
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), text) } }

    private fun click(activity: FragmentActivity, text: String) =
        find(activity.supportFragmentManager.all().filterIsInstance<OttDialog>().last { it.isAdded }.requireView(), text)!!.performClick()

    /**
     * Counts delivery requests for video 3004; each playback attempt makes one.
     */
    private fun deliveries() = TestApp.server.requests.count { it == "GET videos/3004/delivery" }

    /** Plays the video that the server refuses (too many devices), as [start] does, then walks the dialogs. */
    private fun refusedPlayback(activity: FragmentActivity, start: () -> Unit) {
        UserController.signIn("alex@example.com", "secret123").blockingGet()
        (activity as NavigationController).navigateTo(NavigationTarget.Video(3004))
        // start does what the platform needs to begin playback: on TV it presses Start watching,
        // on the phone it does nothing.
        start()
        assertTrue(TestApp.waitUntil { dialogTexts(activity).any { "maximum of 2 devices" in it } })
        // The dialog title sits next to the message about the device limit.
        assertTrue("Too many devices" in dialogTexts(activity))
        // "Learn more" opens the help article on concurrent viewing.
        val message = activity.supportFragmentManager.all().filterIsInstance<OttDialog>().last { it.isAdded }.requireView().findViewById<TextView>(R.id.message)
        (message.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(message) }
        assertEquals(360001L, shadowOf(activity).nextStartedActivity.getLongExtra("ZendeskActivity.ARTICLE_ID", 0L))
        click(activity, "Try again")
        // Try again sends the delivery request again, so the count reaches 2 and the same refusal
        // is shown.
        assertTrue(TestApp.waitUntil { deliveries() == 2 && dialogTexts(activity).any { "maximum of 2 devices" in it } })
        click(activity, "Manage devices")
        // Manage devices replaces the dialog with a confirmation about signing out the other
        // devices.
        assertTrue(TestApp.waitUntil { dialogTexts(activity).any { it.startsWith("Signing out all other devices") } })
        click(activity, "Confirm")
        // Confirming ends with this device signed out as well.
        assertTrue(TestApp.waitUntil { !UserController.isSignedIn })
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-television")
    fun tvPlaybackRefusedForTooManyDevicesOpensTheConcurrentLimitDialog() {
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        refusedPlayback(activity) {
            // On TV the details screen must show its Start watching button before playback can
            // begin.
            assertTrue(TestApp.waitUntil { "Start watching" in TestApp.texts(activity) })
            find(activity.window.decorView, "Start watching")!!.performClick()
        }
    }

    @Test
    fun phonePlaybackRefusedForTooManyDevicesOpensTheConcurrentLimitDialog() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // On the phone, navigating to the video is enough to reach the delivery request.
        refusedPlayback(activity) { }
    }

    @Test
    fun collectionThatFailsToLoadShowsTheCouldNotLoadDialog() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.navigateTo(NavigationTarget.Collection(2102)) // its items page fails: it lists a video gone from the site
        // dialogTexts reads only the added OttDialog, so this text must come from the dialog and
        // not from the page behind it.
        assertTrue(TestApp.waitUntil { "Could not load content" in dialogTexts(activity) })
    }
}
