/*
 * Opens a trailer from an item details screen when the trailer button is clicked. A positive
 * trailer id becomes a Video. That Video is wrapped in an ItemContext whose parent is built from
 * the item currently shown, if any. The item router then resolves it into a trailer navigation
 * target, which the home activity navigates to.
 */
package tv.vhx.collection

import android.view.View

import com.valrebex.player.ott.models.Item

import tv.vhx.api.models.video.Video
import tv.vhx.navigation.NavigationOptions
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device

class ItemDetailsFragmentTrailerButtonOnClickListener(
    private val button: View,
    private val delayMillis: Long,
    private val trailerId: Long?,
    private val fragment: ItemDetailsFragment<*>,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // On mobile, briefly disables the button so repeated clicks are ignored.
        if (Device.isMobile()) {
            button.isClickable = false
            button.postDelayed({ button.isClickable = true }, delayMillis)
        }

        // The chain ends silently on a null or non-positive id, a null router target or a missing
        // home activity. For example, an id of 0 opens nothing.
        trailerId
            ?.takeIf { it > 0 }
            ?.let { trailerId ->
                Video()
                    .apply { id = trailerId }
            }
            ?.let { video ->
                ItemContext<Item>(video, fragment.model.itemDetailsViewState.value.itemContext?.item?.let { item -> ContextParent.from(item) })
            }
            ?.let { trailerItemContext ->
                fragment.itemRouter.getTargetFor(trailerItemContext, NavigationOptions.TRAILER)
            }
            ?.let { trailerNavigationTarget ->
                fragment.homeActivity?.navigateTo(trailerNavigationTarget)
            }
    }
}
