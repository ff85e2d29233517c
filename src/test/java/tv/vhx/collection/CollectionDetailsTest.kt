/*
 * Drives the phone HomeActivity through collection screens: season choice, sorting, cast lists,
 * trailer, sign-in and error handling, all against the TestApp server. setUp starts the server and
 * a fresh activity for every test. click() polls for a shown text under a root and taps it, and
 * shown() lists the activity's texts. fragment() picks the CollectionDetailsFragment on top, so a
 * lookup can be limited to that screen or to its dialogs. Two tests bypass the UI: one calls
 * ItemDetailsViewModel directly, and one navigates to an unknown collection id.
 */
package tv.vhx.collection

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.TestApp.waitUntil
import tv.vhx.home.clickText
import tv.vhx.home.texts
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.action.CallToActionFactory
import kotlinx.coroutines.runBlocking
import tv.vhx.navigation.NavigationTarget
import tv.vhx.video.VideoDetailsFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CollectionDetailsTest {

    private lateinit var activity: HomeActivity

    @Before
    fun setUp() {
        TestApp.start()
        // Robolectric resets the framework MediaRouter between tests, not the cast buttons' router.
        RuntimeEnvironment.getApplication().getSystemService(Context.MEDIA_ROUTER_SERVICE)
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun shown() = TestApp.texts(activity)

    /**
     * The root is a lambda because clickText re-evaluates it on every poll, so it can name a
     * window, such as a dialog's, that only appears after an earlier click.
     */
    private fun click(text: String, root: () -> View? = { activity.window.decorView }) = clickText(text, root)

    private fun openSeries() {
        click("Featured")
        click("The Long Road")
        // The series counts as open once its first-season episode "Departure" is shown.
        assertTrue(waitUntil { "Departure" in shown() })
    }

    /**
     * The last match is the most recently added details screen; this throws if no such fragment
     * exists.
     */
    private fun fragment() = activity.supportFragmentManager.fragments.last { it is CollectionDetailsFragment }

    @Test
    fun seriesListsFirstSeasonAndKeepsThePickedSeason() {
        openSeries()
        click("Change season")
        // Searched inside the season dialog's window; the root stays null, and clickText keeps
        // polling, until the dialog is found in the details fragment's child manager.
        click("Season 2") { (fragment().childFragmentManager.findFragmentByTag("SeasonSelectionDialog") as? DialogFragment)?.dialog?.window?.decorView }
        // Season 2's episode replaces the first season's, and the picked season's name is shown.
        assertTrue(waitUntil { shown().let { "New Ground" in it && "Departure" !in it && "Season 2" in it } })
        activity.onBackPressed()
        click("The Long Road")
        assertTrue(waitUntil { "Home" in shown() })
    }

    @Test
    fun sortingAlphabeticallyListsTheServersOrder() {
        click("Featured")
        click("Sort")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        // The sort dialog's third entry was picked; the screen's texts must show these titles in
        // exactly this order.
        val titles = listOf("Concert Live", "Northern Lights", "Ocean Deep", "The Long Road")
        // The screen's own texts: the browse screen lies under it.
        assertTrue(waitUntil { texts(fragment().requireView()).filter { it in titles } == titles })
    }

    @Test
    fun sortingByReleaseDateListsTheNewestFirst() {
        click("Documentaries")
        click("Sort")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // The dialog's second entry was picked; the titles must appear in this order.
        val titles = listOf("Glass Makers", "Ocean Deep", "City Bees")
        assertTrue(waitUntil { shown().filter { it in titles } == titles })
    }

    @Test
    fun castMemberListsTheServersVideosWithThemAndRetriesAFailure() {
        openSeries()
        // With the server stopped, the cast member's request fails; a second of idle time lets the
        // failure show before the server is restarted.
        TestApp.server.stop()
        click("Ben Ito")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TestApp.start()
        // "Try again" must then load the cast member's videos from the restarted server.
        click("Try again")
        assertTrue(waitUntil { "Glass Makers" in shown() })
        activity.onBackPressed()
        // Back leaves the cast list and returns to the series screen.
        assertTrue(waitUntil { "Glass Makers" !in shown() && "Departure" in shown() })
    }

    @Test
    fun trailerButtonOpensTheTrailer() {
        openSeries()
        click("Trailer")
        assertTrue(waitUntil { activity.supportFragmentManager.findFragmentByTag(VideoDetailsFragment.TAG) != null })
        val args = activity.supportFragmentManager.findFragmentByTag(VideoDetailsFragment.TAG)!!.requireArguments()
        // The trailer opens as video 3901 with the isTrailer flag set.
        assertTrue(args.getLong(VideoDetailsFragment.VIDEO_ID_EXTRA) == 3901L && args.getBoolean("isTrailer"))
    }

    @Test
    fun signingInFromItsSignInShowsTheUsersButtons() {
        click("Staff Picks")
        click("Sign in")
        assertTrue(waitUntil { activity.findViewById<View>(R.id.sign_in_email_field) != null })
        activity.findViewById<EditText>(R.id.sign_in_email_field).setText("robin@example.com") // who unlocks nothing
        activity.findViewById<EditText>(R.id.sign_in_password_field).setText("secret123")
        activity.findViewById<View>(R.id.sign_in_continue_button).performClick()
        // Signed in, the screen offers "Buy" and no longer "Sign in".
        assertTrue(waitUntil { "Buy" in shown() && "Sign in" !in shown() })
    }

    @Test
    fun failedCallToActionsEndLoading() {
        // Built through its factory without any screen, so only the view model's own state is
        // checked.
        val model = ItemDetailsViewModel.Factory(false).create(ItemDetailsViewModel::class.java)
        // Fetched while the server is still up; only the requests made after contentDown is set
        // fail.
        val featured = BrandInteractor.siteApiClient.collection(100).get().blockingGet()
        TestApp.server.contentDown = true
        // runBlocking waits until the suspending fetch has finished before the state is read.
        runBlocking { model.fetchCallToActions(featured, CallToActionFactory.Config()) }
        // Even when the fetch fails, the loading flag must end up false.
        assertFalse(model.itemDetailsViewState.value.itemContentState.isLoading)
    }

    @Test
    fun unknownCollectionShowsTheErrorAndCloses() {
        activity.navigateTo(NavigationTarget.Collection(987654))
        // Id 987654 is one the server does not know; the error toast must appear and the details
        // screen must then be removed.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Could not load this content" })
        assertTrue(waitUntil { activity.supportFragmentManager.fragments.none { it is CollectionDetailsFragment } })
    }
}
