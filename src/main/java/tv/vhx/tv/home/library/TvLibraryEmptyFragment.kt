package tv.vhx.tv.home.library

import android.view.ViewGroup
import android.widget.Button
import tv.vhx.R
import tv.vhx.controllers.UserController
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * Shown on the Library page when there is nothing to list: asks to sign in when signed out,
 * otherwise tells how the library fills up.
 */
class TvLibraryEmptyFragment : StepFragment() {

    override fun createContentView(viewGroup: ViewGroup?) {
        setTitle(R.string.tv_library_empty_title)
        if (UserController.isSignedIn) {
            setDescription(R.string.tv_library_empty_description)
        } else {
            setDescription(R.string.tv_library_signed_out_description)
            viewGroup?.addView(Button(viewGroup.context).apply {
                id = R.id.tv_library_sign_in_button
                setText(R.string.tv_library_sign_in_button)
                setOnClickListener {
                    (activity as? NavigationController)?.navigateTo(NavigationTarget.Gate.Auth(AuthGateFragment.FirstStep.SIGN_IN))
                }
            })
        }
    }
}
