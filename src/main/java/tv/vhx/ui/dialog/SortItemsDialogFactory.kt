package tv.vhx.ui.dialog

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import tv.vhx.R

/**
 * Shows the "sort by" choice of a list; picking an ordering other than the current one calls
 * [State.onOrderingSelected].
 */
object SortItemsDialogFactory {

    /** An item ordering; [param] is the content API's ordering value (null: the default order). */
    enum class Ordering(@StringRes val titleRes: Int, val param: String?) {
        Default(R.string.sort_ordering_default, null),
        ReleaseDate(R.string.sort_ordering_release_date, "release_date"),
        ScheduledDate(R.string.sort_ordering_scheduled_date, "scheduled_date"),
        Alphabetical(R.string.sort_ordering_alphabetical, "alphabetical"),
    }

    data class State(
            val currentOrdering: Ordering,
            val allOrderings: List<Ordering>,
            val onOrderingSelected: (Ordering) -> Unit,
    )

    fun show(context: Context, state: State): AlertDialog = AlertDialog.Builder(context)
            .setTitle(R.string.sort_dialog_title)
            .setSingleChoiceItems(
                    state.allOrderings.map { context.getString(it.titleRes) }.toTypedArray(),
                    state.allOrderings.indexOf(state.currentOrdering)
            ) { dialog, which ->
                dialog.dismiss()
                state.allOrderings[which].takeIf { it != state.currentOrdering }?.let(state.onOrderingSelected)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
}
