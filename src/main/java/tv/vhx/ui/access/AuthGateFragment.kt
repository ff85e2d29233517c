package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import tv.vhx.VHXApplication
import tv.vhx.ui.subscription.stepviews.PurchaseStepFragment
import tv.vhx.ui.subscription.stepviews.ReceiptAssociationStepFragment
import tv.vhx.ui.subscription.stepviews.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepFragment

/**
 * Sign in / sign up gate. Opens [FirstStep]'s step, moves between the sign-in and sign-up steps on
 * their step events; once signed in, buys [buyInfo] (the purchase that led here, if any) or hands on
 * a kept receipt, then reports `"AuthGateFragment.authResult" = ALL_SET` to its host's fragment
 * manager and closes the gate stack.
 */
class AuthGateFragment : GateFragment() {

    enum class FirstStep { SIGN_IN, SIGN_UP, ACCOUNT_SETUP, RESUME_ASSOCIATION }

    private val firstStep: FirstStep
        get() = arguments?.getString(FIRST_STEP)?.let { FirstStep.valueOf(it) } ?: FirstStep.SIGN_IN

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        childFragmentManager.setFragmentResultListener(STEP_EVENT, viewLifecycleOwner) { _, bundle ->
            onStepEvent(bundle.getString(STEP_EVENT))
        }
        updateNavigationButtons(hasBackButton = true, hasCloseButton = true)
        openFirstStep { stepFor(firstStep) }
    }

    private fun stepFor(step: FirstStep): StepFragment = when (step) {
        FirstStep.SIGN_UP -> TvSignUpStepFragment()
        // Restoring an account or a pending purchase starts with signing in to the account.
        FirstStep.SIGN_IN, FirstStep.ACCOUNT_SETUP, FirstStep.RESUME_ASSOCIATION -> SignInStepFragment()
    }

    private fun onStepEvent(event: String?) {
        when (event) {
            SIGN_IN_REQUESTED, SIGN_IN_EMAIL_PASSWORD_REQUESTED -> navigateTo(SignInStepFragment())
            SIGN_UP_REQUESTED -> navigateTo(TvSignUpStepFragment())
            // Signed in: a purchase that led here is bought, a kept receipt is handed on, then the gate is done.
            ALL_SET -> when {
                buyInfo != null -> navigateTo(PurchaseStepFragment.newInstance(buyInfo!!))
                VHXApplication.preferences.unsentReceiptData != null -> navigateTo(ReceiptAssociationStepFragment())
                else -> finish()
            }
            RECEIPT_ASSOCIATED -> finish()
            FINISH_LATER -> closeGateStack()
        }
    }

    private fun finish() {
        parentFragmentManager.setFragmentResult(AUTH_RESULT, bundleOf(AUTH_RESULT to ALL_SET))
        closeGateStack()
    }

    companion object {
        const val AUTH_RESULT = "AuthGateFragment.authResult"
        private const val FIRST_STEP = "AuthGateFragment.firstStep"

        fun getStackTag(): String = AuthGateFragment::class.java.name

        fun newInstance(firstStep: FirstStep) = AuthGateFragment().apply {
            arguments = bundleOf(FIRST_STEP to firstStep.name)
        }

        fun newInstanceForTvod(firstStep: FirstStep, buyInfo: BuyInfo?) = AuthGateFragment().apply {
            arguments = bundleOf(FIRST_STEP to firstStep.name, BUY_INFO to buyInfo)
        }
    }
}
