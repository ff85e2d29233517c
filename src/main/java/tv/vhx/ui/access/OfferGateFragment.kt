package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import tv.vhx.controllers.UserController
import tv.vhx.ui.subscription.stepviews.PurchaseStepFragment
import tv.vhx.ui.subscription.stepviews.StartStepFragment

/**
 * A gate whose first step tells the user what the content needs ([titleRes], [descriptionRes]) and
 * offers sign in / sign up / restore, each leading to the auth gate; a signed-in user's first step buys [buyInfo].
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
                RECEIPT_ASSOCIATED, FINISH_LATER -> closeGateStack()
            }
        }
        updateNavigationButtons(hasBackButton = false, hasCloseButton = true)
        // A signed-in user buys the gate's purchase straight away, as the auth gate does after signing in.
        openFirstStep {
            buyInfo?.takeIf { UserController.isSignedIn }?.let(PurchaseStepFragment::newInstance)
                ?: StartStepFragment.newInstance(titleRes, descriptionRes)
        }
    }
}
