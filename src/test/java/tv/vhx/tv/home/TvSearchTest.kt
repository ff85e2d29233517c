/*
 * Robolectric tests of the TV Search page: results and their clicks, empty and failed searches, a
 * search replaced by the next, the API switch query, and the microphone permission flow.
 * openSearch builds TvHomeActivity into the activity field, which submit, texts and denyMicrophone
 * then read, so every test calls it before anything else. submit types into leanback's search
 * editor and sends the keyboard's search action, and TestApp.settle runs the resulting main-thread
 * work. dialogTexts reads the latest showing dialog through Robolectric's ShadowDialog, and
 * denyMicrophone answers the last permission request with a denial.
 */
package tv.vhx.tv.home

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.speech.RecognitionService
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.ErrorSupportFragment
import androidx.leanback.widget.ListRow
import org.junit.Assert.assertEquals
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
import org.robolectric.util.ReflectionHelpers
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.VHXApplication
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.presenter.CardPresenter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class TvSearchTest {

    @Before
    fun setUp() {
        TestApp.start()
    }

    /**
     * Set by openSearch; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: TvHomeActivity

    /** Starts the TV home and turns to its Search page. */
    private fun openSearch(): TvSearchFragment {
        activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        val home = activity.supportFragmentManager.findFragmentById(R.id.tv_home_container) as TvHomeFragment
        home.setSelectedTab(TvHomeFragment.SEARCH_FRAGMENT_ID)
        // Each settle lets the tab change, then the transition into the page, finish before the
        // next step.
        TestApp.settle()
        home.startHeadersTransition(false)
        TestApp.settle()
        // single fails if the Search page is missing from the home's child fragments or is there
        // more than once.
        return home.childFragmentManager.fragments.filterIsInstance<TvSearchFragment>().single()
    }

    /** Types [query] and presses the keyboard's search key. */
    private fun submit(query: String) {
        activity.findViewById<EditText>(R.id.lb_search_text_editor).apply {
            // The editor is focused before the text and the action are given to it.
            requestFocus()
            setText(query)
            // IME_ACTION_SEARCH is the action the keyboard's search key sends to the editor.
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        TestApp.settle()
    }

    private fun texts() = TestApp.texts(activity)

    /** The system denies the last permission request, and ends it so that another may start. */
    private fun denyMicrophone() {
        // Robolectric records the last permission request made by the activity; its request code
        // and permissions are passed back in the result.
        val request = shadowOf(activity).lastRequestedPermission
        // mHasCurrentPermissionsRequest is a private field of the platform Activity that marks a
        // request as open, so it is set through reflection.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        // One result entry for the one requested permission, and it is a denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        TestApp.settle()
    }

    /** The texts of the dialog on top. */
    private fun dialogTexts(): List<String> {
        // A TextView gives its text, a ViewGroup recurses into its children, and any other view
        // gives nothing; unlike the search screen texts, visibility is not checked.
        fun walk(view: View): List<String> = (view as? TextView)?.let { listOf(it.text.toString()) }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } }.orEmpty()
        // Only a dialog that is still showing counts; with none the result is an empty list.
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::walk).orEmpty()
    }

    @Test
    fun aQueryListsTheServersMatchesAndAClickedResultOpensAndIsReported() {
        val search = openSearch()
        submit("ocean")
        // Both the results row title and the match must appear.
        assertTrue(TestApp.waitUntil { texts().containsAll(listOf("Videos", "Ocean Deep")) })
        // The query reached the server as a search request.
        assertTrue("GET search" in TestApp.server.requests)
        // DOWN from the search bar, forwarded by the activity, moves into the results.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))

        // The first row of results; its first card is clicked below.
        val row = search.adapter[0] as ListRow
        // The search click listener is called directly with that card and its row.
        search.onItemViewClickedListener.onItemClicked(null, row.adapter[0] as CardPresenter.CardItem.Item, null, row)
        TestApp.settle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.tv_home_container) is TvItemDetailsFragment)
        // The first part of an analytics post must name the search_item_selected event.
        assertTrue(TestApp.waitUntil { TestApp.server.analyticsPosts.any { it.first.contains("search_item_selected") } })
    }

    @Test
    fun noMatchShowsTheEmptyMessageAndAFailedSearchIsRetried() {
        openSearch()
        submit("zzzz")
        assertTrue(TestApp.waitUntil { "No results found" in texts() })
        // With the server down the next search fails, and the page hides the search bar while its
        // error view is shown.
        TestApp.server.contentDown = true
        submit("bees")
        assertTrue(TestApp.waitUntil { activity.findViewById<View>(R.id.searchBar).visibility != View.VISIBLE })
        // The server is restored before the retry, so the retried search succeeds.
        TestApp.server.contentDown = false
        val buttons = arrayListOf<View>()
        // findViewsWithText collects every view under the error container whose text contains the
        // string, so first { it is Button } keeps the button.
        activity.findViewById<View>(R.id.errorContainer)
            .findViewsWithText(buttons, activity.getString(R.string.core_try_again_button), View.FIND_VIEWS_WITH_TEXT)
        buttons.first { it is Button }.performClick()
        // The retried "bees" search brings back its match.
        assertTrue(TestApp.waitUntil { "City Bees" in texts() })
    }

    @Test
    fun aSearchReplacedByTheNextIsNoError() {
        val errors = arrayListOf<Fragment>()
        // The callback records every ErrorSupportFragment attached to the search fragment's child
        // manager, that is, each error the page shows; false leaves out nested managers.
        openSearch().childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) { if (f is ErrorSupportFragment) errors += f }
        }, false)
        activity.findViewById<EditText>(R.id.lb_search_text_editor).apply {
            requestFocus()
            setText("lights")
            repeat(2) { onEditorAction(EditorInfo.IME_ACTION_SEARCH) } // the second search cancels the first
        }
        TestApp.settle()
        // The second search's results arrive.
        assertTrue(TestApp.waitUntil { "Northern Lights" in texts() })
        // The cancelled first search added no error fragment.
        assertTrue(errors.isEmpty())
    }

    @Test
    fun theApiSwitchQuerySwitchesInsteadOfSearching() {
        openSearch()
        // A query starting with "::api " followed by a URL switches the API base URL to that URL.
        submit("::api ${TestApp.server.baseUrl}v2/")
        // The new base URL is saved in the preferences.
        assertEquals("${TestApp.server.baseUrl}v2/", VHXApplication.preferences.apiBaseUrl)
        // No search request reaches the server for this query.
        assertFalse("GET search" in TestApp.server.requests)
    }

    @Test
    fun aDeniedMicrophoneOffersToAskAgainThenTheAppSettings() {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val recognizer = ComponentName("voice", "voice.Service")
        packageManager.addServiceIfNotPresent(recognizer)
        // A service answering RecognitionService's interface makes speech recognition available,
        // so the speech orb asks for the microphone.
        packageManager.addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        openSearch()
        // Clicking the orb starts the RECORD_AUDIO permission request that denyMicrophone answers.
        activity.findViewById<View>(R.id.lb_search_bar_speech_orb).performClick()
        TestApp.settle()
        // Denied, and the system may still ask: the retry dialog.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        denyMicrophone()
        // While the system may still ask, a denial shows the retry message.
        assertTrue(activity.getString(R.string.dialog_mic_permission_retry_message) in dialogTexts())
        // Asked again from the dialog and denied for good: the way to the app's settings.
        val retry = arrayListOf<View>()
        ShadowDialog.getLatestDialog().window!!.decorView
            .findViewsWithText(retry, activity.getString(R.string.general_try_again_button), View.FIND_VIEWS_WITH_TEXT)
        // The dialog's try-again button sends the permission request again, which the next
        // denyMicrophone answers.
        retry.first().performClick()
        TestApp.settle()
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        denyMicrophone()
        // With the rationale flag now false, the denial shows the message that leads to the app's
        // settings.
        assertTrue(activity.getString(R.string.dialog_mic_permission_denied_message) in dialogTexts())
    }
}
