package tv.vhx.ui.access

import androidx.core.os.bundleOf
import tv.vhx.R

/** Gate for content that must be bought or rented: [buyInfo] is the product (and its store SKU). */
class TvodGateFragment : OfferGateFragment() {

    override val titleRes get() = R.string.gate_tvod_title_text
    override val descriptionRes get() = R.string.gate_tvod_description_text

    companion object {
        /** Prefix of every TVOD gate's back-stack name. */
        fun getStackTag(): String = TvodGateFragment::class.java.name

        fun newInstance(buyInfo: BuyInfo) = TvodGateFragment().apply { arguments = bundleOf(BUY_INFO to buyInfo) }
    }
}
