/*
 * Tests the TV purchase screen, TvPurchaseProductFragment, under television qualifiers: how it is
 * reached from a collection's or a product's Buy call, and what each store answer does.
 * PurchasingService answers every purchase FAILED by posting to the main looper, so the unpaid
 * case only clicks a price. The paid case calls the registered listener itself with a SUCCESSFUL
 * response. Screen.find is given either a visible text such as "Buy" or a view id name such as
 * "sign_in_email_field". top reads the fragment that holds tv_home_container, which tells the
 * purchase screen apart from the item details it closes back to.
 */
package tv.vhx.ui.product

import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.controllers.UserController
import tv.vhx.device.DeviceRunner.Screen
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class TvPurchaseProductTest {

    @Before
    fun setUp() {
        TestApp.start()
    }

    /** Robin (subscribed, owns nothing) presses the Buy call to action of the movie, whose video product 5001 sells. */
    private fun purchaseScreen(): TvHomeActivity {
        // Signs in before the activity is built, and blockingGet waits for the sign-in to finish,
        // so the screen starts signed in.
        UserController.signIn("robin@example.com", "secret123").blockingGet()
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        activity.navigateTo(NavigationTarget.Collection(2001))
        assertTrue(TestApp.waitUntil { Screen.find(activity, "Buy") != null })
        Screen.find(activity, "Buy")!!.performClick()
        // The purchase screen shows the product's title along with both its buy price and its rent
        // price.
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("Northern Lights Rental", "Buy for 9.99", "Rent for 3.99")) })
        assertTrue(top(activity) is TvPurchaseProductFragment)
        return activity
    }

    private fun top(activity: TvHomeActivity) = activity.supportFragmentManager.findFragmentById(R.id.tv_home_container)

    @Test
    fun aProductWhoseFirstItemIsASeriesOffersItsPurchaseBesideSignIn() {
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        activity.navigateTo(NavigationTarget.Product(5002))
        // Signed out, product 5002 offers Buy beside Sign in, and Buy opens the purchase screen
        // with that product's own price.
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("The Long Road Pass", "Buy", "Sign in")) })
        Screen.find(activity, "Buy")!!.performClick()
        assertTrue(TestApp.waitUntil { "Buy for 14.99" in TestApp.texts(activity) && top(activity) is TvPurchaseProductFragment })
    }

    @Test
    fun buyCtaOpensTheProductWithItsPricesAndTheStoresUnpaidAnswerFailsThePurchase() {
        val activity = purchaseScreen()
        Screen.find(activity, "Buy for 9.99")!!.performClick()
        // The FAILED answer comes back as this toast, and the screen stays open for another try.
        assertTrue(TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == "The purchase could not be completed." })
        assertTrue(top(activity) is TvPurchaseProductFragment)
        // No purchase is recorded on the server after an unpaid answer.
        assertTrue("POST me/purchases" !in TestApp.server.requests)
    }

    @Test
    fun aPaidAnswerIsRecordedOnTheServerHandedBackAndClosesTheScreen() {
        val activity = purchaseScreen()
        var purchased: Long? = null
        // Registered before the purchase, so the product id in the result bundle is caught when
        // the screen hands it back.
        activity.supportFragmentManager.setFragmentResultListener(PurchaseProductController.RESULT_PURCHASED, activity) { _, bundle ->
            purchased = bundle.getLong(PurchaseProductController.PRODUCT_ID)
        }
        Screen.find(activity, "Rent for 3.99")!!.performClick()
        val receipt = Receipt("receipt-1", "northern_lights_rent", ProductType.ENTITLED, Date(), null)
        // The listener registered with PurchasingService receives a SUCCESSFUL purchase with an
        // ENTITLED receipt for the rent sku. The !! fails the test if no listener was registered.
        PurchasingService.listener!!.onPurchaseResponse(
            PurchaseResponse(RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, UserData("amzn-1", "US"), receipt))
        // Success records the purchase, hands back product 5001 and returns to item details, which
        // then offers to start watching.
        assertTrue(TestApp.waitUntil { purchased == 5001L && top(activity) is TvItemDetailsFragment })
        assertTrue("POST me/purchases" in TestApp.server.requests)
        assertTrue(TestApp.waitUntil { "Start watching" in TestApp.texts(activity) })
    }

    @Test
    fun signingInAgainToAnAccountThatOwnsTheProductClosesTheScreen() {
        val activity = purchaseScreen()
        // Signing out after the screen has opened makes Buy ask for sign-in instead of starting a
        // purchase.
        UserController.signOut() // the session ended meanwhile: buying asks to sign in
        Screen.find(activity, "Buy for 9.99")!!.performClick()
        assertTrue(TestApp.waitUntil { Screen.find(activity, "sign_in_email_field") != null })
        Screen.find(activity, "sign_in_email_field", forClick = false).let { it as android.widget.EditText }.setText("alex@example.com")
        Screen.find(activity, "sign_in_password_field", forClick = false).let { it as android.widget.EditText }.setText("secret123")
        Screen.find(activity, "sign_in_continue_button")!!.performClick()
        // alex already owns the product, so signing in closes the screen back to item details
        // without any purchase request.
        assertTrue(TestApp.waitUntil { top(activity) is TvItemDetailsFragment })
        assertTrue("POST me/purchases" !in TestApp.server.requests)
    }
}
