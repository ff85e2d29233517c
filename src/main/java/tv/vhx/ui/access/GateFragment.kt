/*
 * Base screen for access gates, each one hosting a stack of step screens inside its own content
 * area. Whole gates are swapped in the parent fragment manager's gate_container, while steps are
 * swapped in this gate's child fragment manager. Back presses reach the top step first, then pop
 * child steps, then pop the gate itself; on TV this runs through a dispatcher callback instead.
 * closeGateStack unwinds the activity back stack to the gate that started the flow. On resume the
 * site config is refreshed when stale, and that request is cleared with the view.
 */
package tv.vhx.ui.access

import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.getStackTag
import tv.vhx.extension.onClick
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.scaleTopCenter
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

abstract class GateFragment : BaseFragment() {

    /**
     * Each value maps to a view id in gate_fragment; setVisibleNavButtons walks every value, so a
     * new button here also takes part in the fade logic.
     */
    enum class NavButton(val viewId: Int) {
        BACK(R.id.gate_fragment_back_button),
        CLOSE(R.id.gate_fragment_close_button),
        SIGN_OUT(R.id.gate_fragment_logout_button),
        FINISH_LATER(R.id.gate_fragment_finish_later_button)
    }

    /**
     * Lazy because reading resources needs the fragment attached; it is first read in
     * onViewCreated.
     */
    private val contentMaxWidth by lazy {
        resources.getDimensionPixelSize(R.dimen.subscription_step_max_width)
    }

    /**
     * Looked up on each access rather than cached, so it follows the current view and yields null
     * when the id isn't found.
     */
    private val contentContainer: ViewGroup?
        get() = findViewById(R.id.gate_fragment_content) as ViewGroup?

    private val backgroundImageView: ImageView?
        get() = findViewById(R.id.gate_fragment_background) as ImageView?

    protected val compositeDisposable = CompositeDisposable()

    /** The purchase (product and store SKU) that led to this gate, if any (TVOD, subscription and auth gates). */
    val buyInfo: BuyInfo?
        get() = arguments?.getParcelable(BUY_INFO)

    @Suppress("SameParameterValue")
    protected open fun navigateTo(
        gateFragment: GateFragment,
        launchAnimation: LaunchAnimation? = LaunchAnimation.GATE,
        addToBackStack: Boolean = true
    ): FragmentTransaction {
        // The parent manager is used so the new gate replaces this one as a sibling in
        // gate_container.
        val transaction = parentFragmentManager.beginTransaction()

        if(launchAnimation != null) launchAnimation.applyToTransaction(transaction)

        transaction.replace(R.id.gate_container, gateFragment, gateFragment.getStackTag())
        // With addToBackStack false an entry is still recorded, but without a name, so the
        // tag-based pops in closeGateStack and closeCurrentGate can't target it.
        transaction.addToBackStack(if (addToBackStack) gateFragment.getStackTag() else null)
        transaction.setReorderingAllowed(true)
        // Allowing state loss lets navigation run after onSaveInstanceState without an exception;
        // the returned transaction is already committed.
        transaction.commitAllowingStateLoss()

        return transaction
    }

    @Suppress("SameParameterValue")
    protected open fun navigateTo(
        stepFragment: StepFragment,
        launchAnimation: LaunchAnimation? = LaunchAnimation.FADE
    ): FragmentTransaction {
        val transaction = childFragmentManager.beginTransaction()

        if (launchAnimation != null) {
            launchAnimation.applyToTransaction(transaction)
        }

        // Every current child is hidden, including any outside gate_fragment_content that replace
        // alone would leave visible.
        childFragmentManager.fragments.forEach { fragment ->
            transaction.hide(fragment)
        }

        transaction.replace(R.id.gate_fragment_content, stepFragment, stepFragment.getStackTag())
        // The entry name equals the fragment tag, which findTopStepFragment relies on to map the
        // top entry back to its fragment.
        transaction.addToBackStack(stepFragment.getStackTag())
        transaction.setReorderingAllowed(true)
        transaction.commitAllowingStateLoss()

        // Steps that don't allow navigation get all nav buttons faded out (mobile only, see
        // setVisibleNavButtons).
        if(!stepFragment.allowNavigation) {
            setVisibleNavButtons(null, null)
        }

        return transaction
    }

    /**
     * TVOD and subscription gates hand their buyInfo to the auth gate so the purchase survives
     * sign-in; other gates start auth without it.
     */
    protected open fun navigateToAuthGate(firstStep: AuthGateFragment.FirstStep) = when (this) {
        is TvodGateFragment -> {
            navigateTo(
                AuthGateFragment.newInstanceForTvod(
                    firstStep,
                    buyInfo
                )
            )
        }
        is SubscriptionGateFragment -> {
            navigateTo(
                AuthGateFragment.newInstanceForTvod(
                    firstStep,
                    buyInfo
                )
            )
        }
        else -> {
            navigateTo(
                AuthGateFragment.newInstance(
                    firstStep
                )
            )
        }
    }

    /**
     * Pops the activity's back stack back to the gate the current flow was started from
     */
    internal open fun closeGateStack() {
        activity?.supportFragmentManager?.also { fragmentManager ->

            val backStackStrings = (0 until fragmentManager.backStackEntryCount).map { index ->
                fragmentManager.getBackStackEntryAt(index).name
            }

            // Returning to the roadblock is only considered when browsing is enabled or the user
            // is logged in.
            val addToPreviousFragment = VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn

            // TVOD entries are matched by prefix, and the last match is the one nearest the top.
            val lastTvodTag = backStackStrings.lastOrNull { it?.startsWith(TvodGateFragment.getStackTag()) == true }

            // Priority is roadblock, subscription, latest TVOD, auth. Example: stack [Roadblock,
            // Tvod…, Auth] while logged out with browsing disabled skips the roadblock, finds no
            // subscription, and pops from the TVOD entry up, removing Auth too.
            val targetString = if (addToPreviousFragment && backStackStrings.contains(RoadblockGateFragment.getStackTag())) {
                RoadblockGateFragment.getStackTag()
            } else if (backStackStrings.contains(SubscriptionGateFragment.getStackTag())) {
                SubscriptionGateFragment.getStackTag()
            } else if (lastTvodTag != null) {
                lastTvodTag
            } else if (backStackStrings.contains(AuthGateFragment.getStackTag())) {
                AuthGateFragment.getStackTag()
            } else {
                null
            }

            // Without a target, non-TV devices pop just one entry and TV leaves the stack as it
            // is.
            if (targetString == null) {
                // Go back to previous fragment
                if (!Device.isTv) {
                    fragmentManager.popBackStackAllowingStateLoss()
                }
            } else {
                // The inclusive pop removes the matched gate entry along with everything above
                // it.
                fragmentManager.popBackStack(targetString, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
    }

    /**
     * Used to close the current gate fragment back to the most recent gate fragment on the backstack
     */
    protected fun closeCurrentGate() {
        // Pops this gate and everything pushed above it, which requires this gate to have been
        // added under its stack tag.
        parentFragmentManager.popBackStack(getStackTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private fun updateSiteConfigIfNeeded() {
        // A fetch time of zero or less means no fetch has been recorded, so nothing is refreshed.
        if (AccessApiClient.lastConfigFetchTime > 0) {
            val currentTime = System.currentTimeMillis()

            val timeSinceLastFetch = currentTime - AccessApiClient.lastConfigFetchTime

            // toMinutes truncates: 9 min 59 s gives 9 and skips the refresh, while exactly 10 min
            // refreshes.
            val hasElapsed10Minutes = TimeUnit.MILLISECONDS.toMinutes(timeSinceLastFetch) >= 10

            if (hasElapsed10Minutes) {
                // Result and error are both ignored; the subscription is cleared with the view in
                // onDestroyView.
                AccessApiClient
                    .updateSiteConfig()
                    .subscribe { _, _ -> }
                    .addTo(compositeDisposable)
            }
        }
    }

    protected fun findTopStepFragment(): StepFragment? {
        // Only the top child entry is inspected; a nested gate is searched recursively for its own
        // top step.
        val stackSize = childFragmentManager.backStackEntryCount
        return if (stackSize > 0) {
            val name = childFragmentManager.getBackStackEntryAt(stackSize - 1).name
            val fragment = childFragmentManager.findFragmentByTag(name)

            if (fragment is GateFragment) {
                fragment.findTopStepFragment()
            } else if (fragment is StepFragment) {
                fragment
            } else {
                null
            }
        } else {
            null
        }
    }

    protected fun NavButton.getView(): View? = findViewById(viewId)

    // region Callbacks

    override fun onBackPressed(): Boolean {
        // On TV back presses go through onBackPressedCallback instead of this method.
        return if (Device.type == Device.Type.TV) {
            TODO("make sure this is never called on TVs")
        } else {
            val step = findTopStepFragment()

            // The top step gets first chance; a missing step counts as unhandled.
            val wasHandled = step?.onBackPressed() ?: false
            val isVisible = NavButton.BACK.getView()?.visibility == View.VISIBLE

            // Only a visible back button lets the gate pop: with more than one child step it pops
            // a step, otherwise this gate leaves the parent stack.
            if (!wasHandled && isVisible) {
                if (childFragmentManager.backStackEntryCount > 1) {
                    // Go back to previous child step
                    childFragmentManager.popBackStackAllowingStateLoss()
                } else {
                    // Go back to previous fragment
                    parentFragmentManager.popBackStackAllowingStateLoss()
                }
            }

            // Returns true when consumed. Example: one child entry, back button visible, step
            // returns false, so the parent stack pops and true is returned.
            wasHandled || isVisible
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Device.type == Device.Type.TV) {
            // Tied to this fragment's lifecycle, so the callback is active only while the fragment
            // is.
            activity?.onBackPressedDispatcher?.addCallback(this, onBackPressedCallback)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflate(inflater, R.layout.gate_fragment, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Click handling
        NavButton.BACK.getView()?.onClick { onBackPressed() }
        NavButton.CLOSE.getView()?.onClick { closeGateStack() }
        // Sign out signs out through the home activity; finish later closes the gates (nothing listens to results).
        NavButton.SIGN_OUT.getView()?.let { it.setOnClickListener(SignOutClickListener(it, 1000L, this)) }
        NavButton.FINISH_LATER.getView()?.let { it.setOnClickListener(FinishLaterClickListener(it, 1000L, this)) }

        // Caps content width at the max dimension. Example: max 600 px and smaller screen side
        // 1080 gives 600; a 480 px side keeps 480.
        if (Device.type != Device.Type.TV) {
            // Set content width if needed
            val largestScreenDimension = Device.smallerScreenDimension.let { screenDimen ->
                if (screenDimen > this.contentMaxWidth)
                    return@let this.contentMaxWidth

                return@let screenDimen
            }
            contentContainer?.layoutParams?.width = largestScreenDimension
        }

        backgroundImageView?.scaleTopCenter()
    }

    override fun onResume() {
        super.onResume()
        updateSiteConfigIfNeeded()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Resolves the subscriptionBackground attribute again from the view's context so the image
        // follows the new configuration.
        backgroundImageView?.let {
            it.setImageResource(
                ThemeManager.getAttributeDrawable(
                    it.context,
                    R.attr.subscriptionBackground
                )
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear rather than dispose keeps the container usable when the view is created again.
        compositeDisposable.clear()
    }

    // endregion

    // region Public Functions

    // Open the first step if a current one isn't already shown
    fun openFirstStep(getFirstStep: () -> StepFragment) {
        // The factory runs only while the child stack is empty, so an already shown or restored
        // step isn't stacked twice.
        if (childFragmentManager.backStackEntryCount == 0) {
            navigateTo(getFirstStep())
        }
    }

    fun updateNavigationButtons(hasBackButton: Boolean, hasCloseButton: Boolean) {
        setVisibleNavButtons(
            if (hasBackButton) NavButton.BACK else null,
            if (hasCloseButton) NavButton.CLOSE else null
        )
    }

    fun setVisibleNavButtons(leftNavButton: NavButton?, rightNavButton: NavButton?) {
        // Outside mobile the buttons are left untouched. Passing null for both fades every button
        // out.
        if (Device.isMobile) {
            NavButton.values().forEach { navButton ->
                if (navButton == leftNavButton || navButton == rightNavButton) {
                    navButton.getView()?.fadeIn()
                } else {
                    navButton.getView()?.fadeOut()
                }
            }
        }
    }

    // endregion

    // region Constants and Member properties

    data class BuyInfo(
        val productId: Long,
        val sku: String
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Fields are written as long then string and must be read back in that same order in
         * createFromParcel.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(productId)
            out.writeString(sku)
        }

        /**
         * The Parcelable contract looks this creator up by the name CREATOR.
         */
        companion object CREATOR : Parcelable.Creator<BuyInfo> {
            override fun createFromParcel(parcel: Parcel): BuyInfo {
                return BuyInfo(
                    productId = parcel.readLong(),
                    sku = parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<BuyInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    // endregion

    // region Inner classes

    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // More than one child entry means there is a previous step to return to within this
            // gate.
            val shouldPopToPreviousFragment = childFragmentManager.backStackEntryCount > 1

            if (shouldPopToPreviousFragment) {
                // Go back to previous child step
                childFragmentManager.popBackStackAllowingStateLoss()
            } else {
                // Go back to previous fragment
                this.isEnabled = false
                // The callback disables itself first so the activity's dispatch skips it and falls
                // through to the next handler, leaving this gate.
                activity?.onBackPressed()
            }
        }
    }

    // endregion

    companion object {
        const val SIGN_IN_REQUESTED = "GateFragment.signInRequested"
        const val SIGN_IN_EMAIL_PASSWORD_REQUESTED = "GateFragment.signInEmailPasswordRequested"
        const val SIGN_UP_REQUESTED = "GateFragment.signUpRequested"
        const val SKU_PURCHASE_REQUESTED = "GateFragment.skuPurchaseRequested"
        const val RESET_PASSWORD = "GateFragment.resetPassword"
        /**
         * Key under which buyInfo is read from the fragment arguments.
         */
        const val BUY_INFO = "SubscriptionGateFragment.buyInfo"
        const val STEP_EVENT = "GateFragment.stepEvent"
        const val USER_RETRIED = "GateFragment.userRetried"
        const val CUSTOMER_FOUND = "GateFragment.restoreRequested"
        const val ALL_SET = "GateFragment.allSet"
        const val ASSOCIATION_ERROR = "GateFragment.associationError"
        const val SIGN_OUT = "GateFragment.signOut"
        const val RECEIPT_ASSOCIATED = "GateFragment.receiptAssociated"
        const val FINISH_LATER = "GateFragment.retryAssociationLater"
        const val CLOSE_AND_NAVIGATE_TO_ITEM = "GateFragment.closeAndNavigateToItem"
        const val ITEM = "GateFragment.navigateToItem"
    }
}
