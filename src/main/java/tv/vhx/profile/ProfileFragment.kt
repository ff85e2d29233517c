/*
 * Hosts the profile screen: a settings child fragment and, while the user is logged out, an
 * overlay that shows the start step of sign-in or subscription. onViewCreated adds
 * SettingsFragment, wires its action callback, caps the overlay width and registers result
 * listeners. onResume and onEnteredForeground re-check login state, then either place a new
 * StartStepFragment and fade the overlay in, or fade it out. Step events from child fragments are
 * routed through homeActivity to the auth or subscription gate. An ALL_SET auth result refreshes
 * settings and hides the overlay.
 */
package tv.vhx.profile

import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.dialog.openSignOutDialog
import tv.vhx.extension.fadeIn
import tv.vhx.extension.lazyBind
import tv.vhx.extension.scaleTopCenter
import tv.vhx.extension.stackTag
import tv.vhx.settings.SettingsFragment
import tv.vhx.settings.SettingsFragment.SettingsPreferenceAction
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.subscription.stepviews.StartStepFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Allows the user to login and modify their settings
 *
 * @see SettingsFragment
 */
class ProfileFragment : BaseFragment() {

    /**
     * Lazy, so the dimension is read on first use rather than at construction. It is the upper
     * bound for the step container's width.
     */
    private val subscriptionStepViewMaxWidth by lazy {
        resources.getDimensionPixelSize(R.dimen.subscription_step_max_width)
    }

    /**
     * Read with safe calls throughout, so code using these views must handle null.
     */
    private val subscribeContainer by lazyBind<RelativeLayout>(R.id.profile_subscribe_container)
    private val profileStepViewContainer by lazyBind<FrameLayout>(R.id.profile_subscribe_step_container)
    private val subscribeContainerBackgroundImageView by lazyBind<ImageView>(R.id.profile_subscribe_background)

    /**
     * Kept only to forward lifecycle calls to the children. Cleared in onDestroyView so those
     * calls are not sent after the view is gone.
     */
    private var startStepFragment: StartStepFragment? = null
    private var settingsFragment: SettingsFragment? = null

    override fun onBackPressed(): Boolean = false

    /**
     * Reloads the themed background so the drawable attribute resolves against the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        subscribeContainerBackgroundImageView?.let {
            it.setImageResource(
                ThemeManager.getAttributeDrawable(
                    it.context,
                    R.attr.subscriptionBackground
                )
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflate(inflater, R.layout.fragment_profile, container)

    override fun onDestroyView() {
        super.onDestroyView()
        settingsFragment = null
        startStepFragment = null
    }

    /**
     * Runs the same login check as onResume. The start step gets onEnteredForeground instead of
     * onResume.
     */
    override fun onEnteredForeground() {
        super.onEnteredForeground()
        shouldLaunchSignInView()
        settingsFragment?.onResume()
        startStepFragment?.onEnteredForeground()
    }

    override fun onResume() {
        super.onResume()
        // When logged out, every call places a fresh StartStepFragment and overwrites
        // startStepFragment.
        shouldLaunchSignInView()
        settingsFragment?.onResume()
        startStepFragment?.onResume()
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()
        settingsFragment?.updateBottomPadding()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showAppVersionTextVisible(view)
        SettingsFragment().also { fragment ->
            settingsFragment = fragment
            // commitAllowingStateLoss lets the replace go through even if state has already been
            // saved.
            childFragmentManager.beginTransaction().apply {
                replace(R.id.settings_container, fragment, fragment.stackTag)
                commitAllowingStateLoss()
            }
        }?.let {
            it.setSettingsPreferencesActionCallback { action ->
                when (action) {
                    SettingsPreferenceAction.SIGN_OUT -> {
                        // Sign-out happens only when the dialog's confirm lambda runs.
                        openSignOutDialog(this@ProfileFragment) {
                            homeActivity?.signOut()
                        }
                    }
                    // The settings screen can toggle the version label. HIDE_VERSION forces it to
                    // GONE; SHOW_VERSION reapplies the height rule.
                    SettingsPreferenceAction.HIDE_VERSION -> {
                        showAppVersionTextVisible(view, false)
                    }
                    SettingsPreferenceAction.SHOW_VERSION -> {
                        showAppVersionTextVisible(view)
                    }
                    else -> {}
                }
            }
        }

        val smallerScreenDimension = Device.smallerScreenDimension
        profileStepViewContainer?.layoutParams?.apply {
            // Width is the smaller of the two values. For example, a 1080 px smaller dimension
            // against a 720 px cap gives 720; a 600 px dimension gives 600.
            width = if (smallerScreenDimension > subscriptionStepViewMaxWidth) subscriptionStepViewMaxWidth
            else smallerScreenDimension
        }

        subscribeContainerBackgroundImageView?.scaleTopCenter()

        // Needs viewLifecycleOwner, so it must run after the view exists. The listeners are then
        // dropped with the view.
        setupResultListeners()
    }

    private fun navigateToAuthGate(firstStep: AuthGateFragment.FirstStep) {
        val authGateFragment = AuthGateFragment.newInstance(firstStep)
        homeActivity?.navigateToFragment(authGateFragment, authGateFragment.stackTag)
    }

    private fun navigateToSubscriptionGate() {
        val subscriptionGateFragment = SubscriptionGateFragment()
        homeActivity?.navigateToFragment(subscriptionGateFragment, subscriptionGateFragment.stackTag)
    }

    private fun setupResultListeners() {
        // Step events come from fragments in this fragment's child manager, such as
        // StartStepFragment. A bundle with no string ends the callback.
        childFragmentManager.setFragmentResultListener(
            GateFragment.STEP_EVENT,
            viewLifecycleOwner
        ) { _, bundle ->
            val buttonPressed = bundle.getString(GateFragment.STEP_EVENT) ?: return@setFragmentResultListener

            when (buttonPressed) {
                GateFragment.CUSTOMER_FOUND -> navigateToAuthGate(AuthGateFragment.FirstStep.ACCOUNT_SETUP)
                GateFragment.SIGN_IN_REQUESTED -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_IN)
                // Checks run in order: pending receipt data resumes association first, a paid
                // brand goes to the subscription gate, and otherwise the auth gate opens at
                // sign-up.
                GateFragment.SIGN_UP_REQUESTED -> {
                    when {
                        VHXApplication.preferences.unsentReceiptData != null -> navigateToAuthGate(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
                        Branded.isPaid() -> navigateToSubscriptionGate()
                        else -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_UP)
                    }
                }
            }
        }
        // Auth results are listened for on the parent manager. Any value other than ALL_SET is
        // ignored.
        parentFragmentManager.setFragmentResultListener(
            AuthGateFragment.AUTH_RESULT,
            viewLifecycleOwner
        ) { _, bundle ->
            if (bundle.get(AuthGateFragment.AUTH_RESULT) == GateFragment.ALL_SET) {
                settingsFragment?.onResume()
                // Fades over 300 ms, then sets INVISIBLE rather than GONE, so the container keeps
                // its layout space.
                subscribeContainer?.animate()
                    ?.alpha(0.0F)
                    ?.setDuration(300L)
                    ?.withEndAction {
                        subscribeContainer?.visibility = View.INVISIBLE
                    }
                    ?.start()
            }
        }
    }

    private fun shouldLaunchSignInView() {
        if (!VHXApplication.preferences.isLoggedIn()) {
            // The version label inside the start step is always requested visible.
            StartStepFragment().apply {
                this.setAppVersionVisible(true)
                this@ProfileFragment.childFragmentManager
                    .beginTransaction()
                    .replace(R.id.profile_subscribe_step_container, this)
                    .setReorderingAllowed(true)
                    .commitAllowingStateLoss()
            }.also {
                startStepFragment = it
            }.also {
                subscribeContainer?.fadeIn()
            }

        } else {
            // When logged in, the same 300 ms fade-out as the ALL_SET result hides the overlay.
            subscribeContainer?.animate()
                ?.alpha(0.0F)
                ?.setDuration(300L)
                ?.withEndAction {
                    subscribeContainer?.visibility = View.INVISIBLE
                }
                ?.start()
        }
    }

    /**
     * Uses the display's pixel height. For example, a height of 1200 hides the label even when
     * isVisible is true, while 1920 with isVisible true shows it.
     */
    private fun showAppVersionTextVisible(view: View, isVisible: Boolean = true) {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        view.findViewById<TextView>(R.id.tv_version).apply {
            visibility = if (height >= 1250 && isVisible) View.VISIBLE else View.GONE
            // The text is set even when the label ends up GONE.
            text = VHXApplication.displayVersion
        }
    }
}
