/*
 * Drives the app's access gates end to end under Robolectric against TestApp's server: signing in,
 * signing up, buying, handing over kept receipts, back navigation and the site configuration
 * refresh, on phone and TV screens. Every test calls TestApp.start() first, builds a home
 * activity, and then acts through a few helpers. find looks inside the gate container before the
 * screen beneath it, tap clicks and then lets a second of main-looper time pass, and type writes
 * into an EditText or a TvIasActionView's input. Results are read from VHXApplication.preferences,
 * from the server's request log (entries such as "POST auth/signup"), from the latest toast and
 * from the latest dialog still showing.
 */
package tv.vhx.ui.access

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.navigation.NavigationTarget
import tv.vhx.profile.ProfileFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.StartStepFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GatesTest {

    @Before
    fun setUp() {
        // Runs before each test builds its activity, because the tests read TestApp.server's
        // request log and poll with TestApp.waitUntil.
        TestApp.start()
    }

    /** Lets [ms] of the app's clock pass (animations, debounces, delayed posts). */
    private fun settle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A gate counts as open while R.id.gate_container holds at least one child view, so a gate
     * that has closed must leave that container empty.
     */
    private fun gateIsOpen(activity: Activity) = activity.findViewById<ViewGroup>(R.id.gate_container).childCount > 0
    /** The view [id] of the open gate, else of the screen under it. */
    private fun <T : View> Activity.find(id: Int): T = findViewById<ViewGroup>(R.id.gate_container).findViewById(id) ?: findViewById(id)
    /**
     * performClick returns true only when the view had a click listener to call, so tapping an
     * inert view fails the test here. The settle that follows lets transitions and posted work
     * finish before the next step reads the screen.
     */
    private fun Activity.tap(id: Int) { assertTrue(find<View>(id).performClick()); settle() }
    /**
     * A TvIasActionView is typed into through its inputEditText, and any other view is cast to
     * EditText, so a wrong id fails with a ClassCastException.
     */
    private fun Activity.type(id: Int, text: String) = find<View>(id).let { (it as? TvIasActionView)?.inputEditText ?: it as EditText }.setText(text)
    /**
     * Returns TestApp.waitUntil's Boolean instead of asserting, so callers wrap it in assertTrue.
     */
    private fun Activity.waitEnabled(id: Int) = TestApp.waitUntil { find<View>(id).isEnabled }
    /**
     * Only a dialog that is still showing counts: once it is dismissed this gives null, even
     * though it is still the latest dialog created.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Signed out, the profile tab shows the start step, and the phone tests tap its sign-in or
     * sign-up button next.
     */
    private fun phoneProfile() = Robolectric.buildActivity(HomeActivity::class.java).setup().get().apply { tap(R.id.home_tab_profile) }

    @Test
    fun phoneProfileSignsInRefusesAWrongPasswordAndSignsOut() {
        val activity = phoneProfile()
        activity.tap(R.id.start_step_sign_in_button)
        activity.type(R.id.sign_in_email_field, "alex@example.com")
        activity.type(R.id.sign_in_password_field, "wrong")
        activity.tap(R.id.sign_in_continue_button)
        // The sign-in answer arrives asynchronously, so the test waits for any toast before
        // comparing its text.
        assertTrue(TestApp.waitUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(activity.getString(R.string.sign_in_step_invalid_credentials_error), ShadowToast.getTextOfLatestToast())
        assertFalse(VHXApplication.preferences.isLoggedIn)
        // A refused password keeps the sign-in step on screen with its continue button.
        assertTrue(activity.find<View>(R.id.sign_in_continue_button).isShown)

        // Only the password is retyped; the email typed before is still in its field.
        activity.type(R.id.sign_in_password_field, "secret123")
        activity.tap(R.id.sign_in_continue_button)
        assertTrue(TestApp.waitUntil { !gateIsOpen(activity) })
        // The gate is gone by now, and the extra second lets the profile redraw for the signed-in
        // state before its views are checked.
        settle()
        assertTrue(VHXApplication.preferences.isLoggedIn)
        assertFalse(activity.find<View>(R.id.profile_subscribe_container).isShown)

        activity.tap(R.id.settings_sign_out)
        // Sign-out asks for confirmation in a dialog, and its primaryButton confirms. The !! fails
        // the test if no dialog is showing.
        dialog()!!.findViewById<View>(R.id.primaryButton).performClick()
        settle()
        assertFalse(VHXApplication.preferences.isLoggedIn)
        assertTrue(activity.find<View>(R.id.start_step_sign_in_button).isShown)
    }

    @Test
    fun phoneProfileSignedOutKeepsOneStartStepOverResumes() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        controller.get().tap(R.id.home_tab_profile)
        // Each pause and resume is followed by a settle, so anything the profile adds on resume is
        // committed before the next round and before the count.
        repeat(2) { controller.pause().resume(); settle() }
        val profile = controller.get().supportFragmentManager.fragments.first { it is ProfileFragment }
        // Only the profile's child fragments are counted: after two resumes there must still be
        // exactly one StartStepFragment, not one per resume.
        assertEquals(1, profile.childFragmentManager.fragments.count { it is StartStepFragment })
    }

    @Test
    fun phoneSignUpThroughTheSubscriptionGateCreatesTheAccountAndClosesEveryGate() {
        val activity = phoneProfile()
        // This first tap hits the profile's start step; the next tap lands on the subscription
        // gate that it opens.
        activity.tap(R.id.start_step_sign_up_button)
        // A paid site offers the subscription first; its sign-up leads to the auth gate's sign-up step.
        activity.tap(R.id.start_step_sign_up_button)
        activity.type(R.id.new_account_email_field, "not-an-email")
        activity.type(R.id.new_account_password_field, "longpassword")
        // "not-an-email" must keep continue disabled. The wait gives the form's checks time to
        // run, so a late enable would still be caught.
        TestApp.waitUntil(800)
        assertFalse(activity.find<View>(R.id.new_account_continue_button).isEnabled)

        activity.type(R.id.new_account_email_field, "sam@example.com")
        // With a valid email and the same password the button turns enabled. waitEnabled polls
        // because the enable does not happen at once.
        assertTrue(activity.waitEnabled(R.id.new_account_continue_button))
        activity.tap(R.id.new_account_continue_button)
        assertTrue(TestApp.waitUntil { !gateIsOpen(activity) })
        assertTrue("POST auth/signup" in TestApp.server.requests)
        assertTrue(VHXApplication.preferences.isLoggedIn)
        // Zero back-stack entries means that neither gate, nor any of their steps, is left on the
        // activity.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    /**
     * Always uses "secret123", which the first test shows the server accepting, so only the email
     * varies between callers.
     */
    private fun Activity.signIn(email: String) {
        type(R.id.sign_in_email_field, email)
        type(R.id.sign_in_password_field, "secret123")
        tap(R.id.sign_in_continue_button)
    }

    @Test
    fun aPurchaseGateBuysAfterSignInAndTheUnpaidAnswerShowsTheErrorCodeRetryAndFinishLater() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Opens a purchase gate directly for product 5001 and its store sku.
        activity.navigateTo(NavigationTarget.Gate.Tvod(GateFragment.BuyInfo(5001, "northern_lights_rent")))
        settle()
        activity.tap(R.id.start_step_sign_in_button)
        activity.signIn("robin@example.com")
        // PurchasingService answers every purchase FAILED by posting to the main looper, so each
        // poll settles 300 ms to deliver that answer. findViewById is nullable because the retry
        // button exists only once the error step shows.
        assertTrue(TestApp.waitUntil { settle(300); activity.findViewById<View?>(R.id.new_account_retry_button)?.isShown == true })
        assertTrue(activity.find<TextView>(R.id.new_account_error_code).text.startsWith(activity.getString(R.string.subscription_setting_things_up_error_code_text)))
        // An unpaid answer leaves no receipt behind to hand over later.
        assertEquals(null, VHXApplication.preferences.unsentReceiptData)
        activity.tap(R.id.gate_fragment_finish_later_button)
        assertFalse(gateIsOpen(activity))
    }

    @Test
    fun aKeptReceiptIsHandedToTheServerOnSignInAndUnlocksItsProduct() {
        // Stores an unsent receipt for product 5001 as gson JSON in preferences before any
        // activity exists, so the next sign-in finds it waiting.
        VHXApplication.preferences.unsentReceiptData = tv.vhx.api.client.ApiHttp.gson.toJson(
            tv.vhx.ui.subscription.stepviews.ReceiptAssociationStepFragment.UnsentReceipt(
                5001, tv.vhx.billing.ReceiptData("tv.vhx", "northern_lights_rent", 1L, "token", null, "u1", "US")))
        val activity = phoneProfile()
        activity.tap(R.id.start_step_sign_in_button)
        activity.signIn("robin@example.com")
        // Each poll settles 300 ms, so the sign-in, the receipt post and the closing of the gate
        // can all run on the main looper.
        assertTrue(TestApp.waitUntil { settle(300); !gateIsOpen(activity) })
        assertTrue("POST me/purchases" in TestApp.server.requests)
        assertEquals(null, VHXApplication.preferences.unsentReceiptData)
        // The server's acceptance of the receipt shows up as 5001 among the unlocked product ids.
        assertTrue(5001L in AccessApiClient.unlockedProductIdsValue)
    }

    @Test
    fun signUpWithTheServerUnreachableShowsTheConnectionDialogAndStays() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Opens the auth gate straight on its sign-up step, with no profile or subscription gate
        // in front.
        activity.navigateTo(NavigationTarget.Gate.Auth(AuthGateFragment.FirstStep.SIGN_UP))
        settle()
        activity.type(R.id.new_account_email_field, "sam@example.com")
        activity.type(R.id.new_account_password_field, "longpassword")
        assertTrue(activity.waitEnabled(R.id.new_account_continue_button))
        // The server stops only after the form is enabled, so the only request that finds it
        // unreachable is the sign-up itself.
        TestApp.server.stop()
        activity.tap(R.id.new_account_continue_button)
        val title = activity.getString(R.string.dialog_new_account_network_error_title)
        assertTrue(TestApp.waitUntil { dialog()?.findViewById<TextView>(R.id.title)?.text == title })
        assertTrue(gateIsOpen(activity))
    }

    @Test
    fun phoneBackPopsTheStepThenTheGate() {
        val activity = phoneProfile()
        activity.tap(R.id.start_step_sign_in_button)
        activity.tap(R.id.sign_in_create_account_button)
        // The first back pops the create-account step and returns to sign-in; the second back
        // closes the gate itself.
        activity.onBackPressed()
        settle()
        assertTrue(activity.find<View>(R.id.sign_in_email_field).isShown)
        activity.onBackPressed()
        settle()
        assertFalse(gateIsOpen(activity))
    }

    /**
     * The television qualifiers give TvHomeActivity its TV layouts, and here back goes through
     * onBackPressedDispatcher.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-television")
    fun tvBackPopsTheStepThenTheGate() {
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        activity.navigateTo(NavigationTarget.Gate.Auth(AuthGateFragment.FirstStep.SIGN_IN))
        settle()
        activity.tap(R.id.sign_in_create_account_button)
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(activity.find<View>(R.id.sign_in_email_field).isShown)
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(gateIsOpen(activity))
        // Once the gate is gone, the second back must not have reached the activity and finished
        // it.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun siteConfigurationIsFetchedAgainOnResumeOnlyWhenTenMinutesOld() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        TestApp.waitUntil(500) // the app's own fetch at start is over before its time is set here
        controller.get().navigateTo(NavigationTarget.Gate.Auth(AuthGateFragment.FirstStep.SIGN_IN))
        settle()
        // lastConfigFetchTime is reached by reflection on AccessApiClient. setLong with a null
        // receiver means the field is static.
        val fetched = AccessApiClient::class.java.getDeclaredField("lastConfigFetchTime").apply { isAccessible = true }
        fun fetchesAfterResumeAt(ageMinutes: Long): Int {
            // Backdates the last fetch to ageMinutes ago plus a 5 s margin. An age of 10 gives 9
            // min 55 s, under ten minutes, so no fetch; an age of 11 gives 10 min 55 s, past the
            // limit, so exactly one fetch follows the resume.
            fetched.setLong(null, System.currentTimeMillis() - ageMinutes * 60_000 + 5_000)
            val before = TestApp.server.requests.count { it == "GET site/configuration" }
            // The resume triggers the age check, and the 1.5 s wait lets any fetch reach the
            // server log.
            controller.pause().resume()
            TestApp.waitUntil(1500)
            return TestApp.server.requests.count { it == "GET site/configuration" } - before
        }
        assertEquals(0, fetchesAfterResumeAt(10))
        assertEquals(1, fetchesAfterResumeAt(11))
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-television")
    fun tvSettingsSignInLeadsThroughSignUpRefusalToSigningIn() {
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        // The TV home fragment sits in tv_home_container, and selecting its settings tab brings up
        // the sign-in button.
        val home = activity.supportFragmentManager.findFragmentById(R.id.tv_home_container) as TvHomeFragment
        home.setSelectedTab(TvHomeFragment.SETTINGS_FRAGMENT_ID)
        settle()
        activity.tap(R.id.tv_settings_sign_in_button)
        activity.tap(R.id.sign_in_create_account_button)
        activity.type(R.id.new_account_email_field, "alex@example.com")
        activity.type(R.id.new_account_password_field, "secret123")
        assertTrue(activity.waitEnabled(R.id.new_account_continue_button))
        activity.tap(R.id.new_account_continue_button)
        // The server answers 409: the dialog offers signing in instead.
        assertTrue(TestApp.waitUntil { "POST auth/signup" in TestApp.server.requests && dialog() != null })
        // The dialog's primaryButton takes the user to signing in instead.
        dialog()!!.findViewById<View>(R.id.primaryButton).performClick()
        settle()
        // Only the password is typed, so the sign-in step must already hold the email from the
        // refused sign-up for this to succeed.
        activity.type(R.id.sign_in_password_field, "secret123")
        activity.tap(R.id.sign_in_continue_button)
        assertTrue(TestApp.waitUntil { !gateIsOpen(activity) })
        // The settings screen then shows the signed-in email and a sign-out button.
        assertTrue(TestApp.waitUntil { "alex@example.com" in TestApp.texts(activity) })
        assertTrue(activity.find<View>(R.id.tv_settings_sign_out_button).isShown)
    }
}
