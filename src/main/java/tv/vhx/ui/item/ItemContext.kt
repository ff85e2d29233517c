package tv.vhx.ui.item

import com.valrebex.player.ott.models.Item

/**
 * An item together with the [parent] it was reached from (null when opened directly).
 */
data class ItemContext<out T : Item>(val item: T, val parent: ContextParent? = null)
