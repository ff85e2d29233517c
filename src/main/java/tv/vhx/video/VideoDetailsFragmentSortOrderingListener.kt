package tv.vhx.video

import tv.vhx.ui.dialog.SortItemsDialogFactory

/**
 * Applies the ordering chosen in the sort dialog to the view model.
 */
internal class VideoDetailsFragmentSortOrderingListener(
    private val videoDetailsFragment: VideoDetailsFragment
) : (SortItemsDialogFactory.Ordering) -> Unit {
    override fun invoke(ordering: SortItemsDialogFactory.Ordering) {
        // Choosing an option in the dialog has no effect other than setting the model's ordering.
        videoDetailsFragment.model.ordering = ordering
    }
}
