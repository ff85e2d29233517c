package tv.vhx.ui.access

import tv.vhx.R

/** Gate for content that can't be unlocked in the app: tells how to watch it and offers signing in. */
class RoadblockGateFragment : OfferGateFragment() {

    override val titleRes get() = R.string.gate_roadblock_title_text
    override val descriptionRes get() = R.string.gate_roadblock_description_text

    companion object {
        fun getStackTag(): String = RoadblockGateFragment::class.java.name
    }
}
