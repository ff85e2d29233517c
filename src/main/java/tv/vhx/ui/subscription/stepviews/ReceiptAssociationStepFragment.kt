/*
 * Two steps share one receipt hand-off. PurchaseStepFragment saves the store receipt as JSON in
 * preferences before calling associate, so a receipt the server never got is still there when
 * ReceiptAssociationStepFragment runs again. Both steps keep one running subscription in
 * disposable and dispose the previous one before starting another. Failures of both go through
 * fail, which puts the step in its error state.
 */
package tv.vhx.ui.subscription.stepviews

import androidx.core.os.bundleOf
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.VHXApplication
import tv.vhx.api.client.ApiHttp
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.PurchaseResult
import tv.vhx.billing.ReceiptData
import tv.vhx.controllers.UserController
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.TransactionStepFragment

/**
 * Hands the app-store receipt kept in `preferences.unsentReceiptData` to the server, which unlocks
 * its product for the signed-in account; then sends RECEIPT_ASSOCIATED. On failure the receipt
 * stays kept for later and the error screen offers retry, help and finish later.
 */
open class ReceiptAssociationStepFragment : TransactionStepFragment() {

    /**
     * The shape stored as JSON in unsentReceiptData, so Gson can read back both the product id and
     * the receipt.
     */
    data class UnsentReceipt(val productId: Long, val receipt: ReceiptData)

    override fun startTransaction() = associate()

    protected fun associate() {
        /**
         * With no saved receipt there is nothing to send, so the step ends at once as if the
         * receipt had been associated.
         */
        val unsent = VHXApplication.preferences.unsentReceiptData?.let { ApiHttp.gson.fromJson(it, UnsentReceipt::class.java) }
            ?: return sendStepEvent(GateFragment.RECEIPT_ASSOCIATED)
        /**
         * Disposing first keeps a retry from leaving two requests whose callbacks would both send
         * the step event.
         */
        disposable?.dispose()
        disposable = VimeoOTTApiClient.PurchasesApiClient().add(unsent.productId, unsent.receipt)
            .andThen(UserController.refreshUser())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Cleared only after the server accepted the receipt and the user was refreshed.
                // If either call fails, the receipt stays saved for a retry.
                VHXApplication.preferences.unsentReceiptData = null
                BillingViewModel.acknowledgePurchase(unsent.receipt)
                sendStepEvent(GateFragment.RECEIPT_ASSOCIATED)
            }, ::fail)
    }

    protected fun fail(error: Throwable) {
        // A Throwable that is not an Exception reaches setErrorCodeText as null.
        setErrorCodeText(error as? Exception)
        state = State.ERROR
    }

    /**
     * Cancelling leaves the saved receipt in preferences and tells the gate to finish later.
     */
    override fun onTransactionCanceled() = sendStepEvent(GateFragment.FINISH_LATER)

    /**
     * In place of a cancel button, the gate shows only its finish-later button.
     */
    override fun showCancelTransactionButton() {
        (parentFragment as? GateFragment)?.setVisibleNavButtons(null, GateFragment.NavButton.FINISH_LATER)
    }
}

/** Buys the gate's product ([GateFragment.BUY_INFO]) in the app store, keeps its receipt, then associates it. */
class PurchaseStepFragment : ReceiptAssociationStepFragment() {

    override fun startTransaction() {
        // The !! throws when the fragment was not created through newInstance, which puts BUY_INFO
        // in its arguments.
        val buyInfo = requireArguments().getParcelable<GateFragment.BuyInfo>(GateFragment.BUY_INFO)!!
        disposable?.dispose()
        // The subscription starts before buy is called below, so it is already waiting for the
        // next result. firstOrError ends it after one result.
        disposable = BillingViewModel.purchaseResults.firstOrError().observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
            val receipt = result.receipts.firstOrNull()
            // Only the first receipt of a successful result is kept. Any other result type, or a
            // success with no receipts, counts as a failure.
            if (result.type != PurchaseResult.Type.SUCCESS || receipt == null) return@subscribe fail(IllegalStateException("Purchase failed"))
            // Saved before the server call, so a failed association leaves the receipt for a later
            // resend.
            VHXApplication.preferences.unsentReceiptData = ApiHttp.gson.toJson(UnsentReceipt(buyInfo.productId, receipt))
            associate()
        }, ::fail)
        // A false return means the store could not start the purchase, and the step goes straight
        // to its error state.
        if (!BillingViewModel.buy(requireActivity(), buyInfo.sku, buyInfo.productId)) fail(IllegalStateException("No app store"))
    }

    companion object {
        /**
         * Puts the BuyInfo in the arguments that startTransaction reads back.
         */
        fun newInstance(buyInfo: GateFragment.BuyInfo) = PurchaseStepFragment().apply { arguments = bundleOf(GateFragment.BUY_INFO to buyInfo) }
    }
}
