package tv.vhx.ui.access

import androidx.core.os.bundleOf
import tv.vhx.R

/** Gate for content that needs a subscription; [buyInfo] is the subscription asked for, if known. */
class SubscriptionGateFragment : OfferGateFragment() {

    override val titleRes get() = R.string.gate_subscription_title_text
    override val descriptionRes get() = R.string.gate_subscription_description_text

    companion object {
        fun getStackTag(): String = SubscriptionGateFragment::class.java.name

        fun newInstance(buyInfo: BuyInfo?) = SubscriptionGateFragment().apply { arguments = bundleOf(BUY_INFO to buyInfo) }
    }
}
