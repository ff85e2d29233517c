package tv.vhx.ui.item.action

import androidx.annotation.StringRes
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.ui.item.ItemContext

/**
 * A button offered on an item's details (watch, sign in, subscribe, buy, ...), for [itemContext].
 * [titleRes] is the button's label.
 */
sealed class CallToAction(@StringRes val titleRes: Int) {

    abstract val itemContext: ItemContext<*>

    /** Sign in to watch. */
    data class Authenticate(override val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_sign_in)

    /** Subscribe to the site to watch. */
    data class Subscribe(override val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_subscribe)

    /** The item can't be bought in the app: tells how to get it. */
    data class HowToWatch(override val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_how_to_watch)

    /** Buy or rent the product holding the item ([productId] and its store [sku], when known). */
    data class Purchase(override val itemContext: ItemContext<*>, val productId: Long? = null, val sku: String = "") : CallToAction(R.string.call_to_action_purchase)

    data class ResumeWatching(override val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.call_to_action_resume_watching)

    data class StartWatching(override val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.call_to_action_start_watching)

    /** Be reminded when the (upcoming) item starts. */
    data class SetReminder(override val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_set_reminder)

    /** Already pre-ordered: informative, not pressable. */
    data class PreOrdered(override val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_pre_ordered)

    /** The live event is on air. */
    data class WatchLive(override val itemContext: ItemContext<*>) : CallToAction(R.string.call_to_action_watch_live)
}
