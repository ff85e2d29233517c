package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import tv.vhx.ui.subscription.stepviews.StartStepFragment

/**
 * A gate whose first step tells the user what the content needs ([titleRes], [descriptionRes]) and
 * offers sign in / sign up / restore, each leading to the auth gate.
 */
abstract class OfferGateFragment : GateFragment() {

    abstract val titleRes: Int
    abstract val descriptionRes: Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        childFragmentManager.setFragmentResultListener(STEP_EVENT, viewLifecycleOwner) { _, bundle ->
            when (bundle.getString(STEP_EVENT)) {
                SIGN_IN_REQUESTED, SIGN_IN_EMAIL_PASSWORD_REQUESTED -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_IN)
                SIGN_UP_REQUESTED -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_UP)
                CUSTOMER_FOUND -> navigateToAuthGate(AuthGateFragment.FirstStep.ACCOUNT_SETUP)
            }
        }
        updateNavigationButtons(hasBackButton = false, hasCloseButton = true)
        openFirstStep { StartStepFragment.newInstance(titleRes, descriptionRes) }
    }
}
