/*
 * Shows the Settings page as the main fragment of a leanback BrowseSupportFragment, giving the
 * host a MainFragmentAdapter and reporting to it when the view is created and the data is ready.
 * createContentView rebuilds the whole content from UserController's sign-in state. Signed in, it
 * shows the email and a sign-out button that calls the home activity; signed out, it shows a
 * button that opens the auth gate at its sign-in step. The app version is shown under either one.
 * refresh rebuilds the content whenever the page is shown again, so it follows sign-in changes
 * made elsewhere.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.app.BrowseSupportFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * The Settings page of the TV home: the account (sign in, or the signed-in email and sign out)
 * and the app version.
 */
class TvSettingsFragment : StepFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Lazy so that one adapter is created and then returned on every request from the host.
     */
    private val fragmentAdapter by lazy { BrowseSupportFragment.MainFragmentAdapter(this) }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = fragmentAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // fragmentHost is null when the page is not hosted by a browse fragment, and the safe
        // calls skip the notifications then; the content is built synchronously, so data is
        // reported ready at once.
        fragmentAdapter.fragmentHost?.notifyViewCreated(fragmentAdapter)
        fragmentAdapter.fragmentHost?.notifyDataReady(fragmentAdapter)
    }

    /**
     * A hidden fragment keeps its view, so showing it again does not run createContentView;
     * refresh does that instead.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    /** Shows the account state again (after signing in or out). */
    fun refresh() {
        // contentView belongs to the view, so nothing is rebuilt before the view exists or after
        // it is destroyed.
        if (view != null) createContentView(contentView)
    }

    override fun createContentView(viewGroup: ViewGroup?) {
        viewGroup ?: return
        // Without this, each refresh would add a second set of buttons and version text under the
        // first.
        viewGroup.removeAllViews()
        setTitle(R.string.settings_title_text)
        val context = viewGroup.context
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        if (UserController.isSignedIn) {
            // The description is set from the user's email, which may be null if no user object is
            // loaded.
            setDescription(UserController.user?.email)
            content.addView(Button(context).apply {
                id = R.id.tv_settings_sign_out_button
                setText(R.string.tv_settings_sign_out_button)
                // The cast fails outside TvHomeActivity, and then the click does nothing.
                setOnClickListener { (activity as? TvHomeActivity)?.signOut() }
            })
        } else {
            setDescription(R.string.tv_settings_signed_out_text)
            content.addView(Button(context).apply {
                id = R.id.tv_settings_sign_in_button
                setText(R.string.tv_library_sign_in_button)
                setOnClickListener {
                    (activity as? NavigationController)?.navigateTo(NavigationTarget.Gate.Auth(AuthGateFragment.FirstStep.SIGN_IN))
                }
            })
        }
        content.addView(TextView(context).apply {
            id = R.id.tv_settings_version
            gravity = android.view.Gravity.CENTER_HORIZONTAL // clear of the sidebar strip, under the centred title
            text = getString(R.string.tv_settings_version_text, VHXApplication.getDisplayVersion())
        })
        viewGroup.addView(content)
    }
}
