/*
 * Carries out the view model's UI requests against its fragment: closing, collapsing and expanding
 * the details panel, navigating, and opening dialogs. Collapse and expand animate the detail
 * container with a delayed transition plus a constraint change, notify child fragments of the new
 * state and hide or show the tablet dim background. Each calls its end action at once if the panel
 * is already in the target state. Collapse records and pauses running playback, and the expand
 * listener resumes it, so the two share the fragment's wasPlayingBeforeCollapsing flag.
 */
package tv.vhx.video

import android.graphics.Rect
import android.media.MediaCodec
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.transition.TransitionManager
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.SetReminderController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.dialog.showCryptoError
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.video.metadata.MetadataSearchFragment

/**
 * Provides UI actions requested by the [VideoDetailsViewModel].
 */
class VideoDetailsFragmentUiActions(
    private val videoDetailsFragment: VideoDetailsFragment
) : VideoDetailsViewModel.UiActions {

    /**
     * Only tablets toggle the dim view; on other devices, or when the fragment has no dim view,
     * the call does nothing.
     */
    private fun setDimBackgroundVisibility(isVisible: Boolean) {
        if (Device.isTablet()) {
            videoDetailsFragment.dimBackgroundView?.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    override fun close() {
        // Orientation changes are undone first, then the back stack is popped down to and
        // including the entry tagged with the fragment's TAG.
        videoDetailsFragment.orientationManager.undoOrientationChanges()
        videoDetailsFragment.parentFragmentManager.popBackStack(VideoDetailsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun collapse(endAction: () -> Unit) {
        // Already collapsed: no transition would start, so the end action runs immediately and the
        // caller's continuation still fires.
        if (videoDetailsFragment.constraints.state == VideoDetailConstraints.State.COLLAPSED) {
            endAction()
            return
        }

        val glue = videoDetailsFragment.playbackControlGlue
        // Only a running player is paused and flagged, so expand later resumes playback only if it
        // was playing before this collapse.
        if (glue.playerAdapter.isPlaying) {
            videoDetailsFragment.wasPlayingBeforeCollapsing = true
            glue.pause()
        }

        val transition = CollapseVideoDetailTransition(
            endAction = VideoDetailsFragmentCollapseTransitionListener(endAction)
        )
        // The delayed transition must begin before the constraints change so the framework
        // captures the starting layout and animates to the collapsed one.
        TransitionManager.beginDelayedTransition(videoDetailsFragment.detailsBinding.container, transition)
        videoDetailsFragment.constraints.applyConstraints(videoDetailsFragment.detailsBinding.container, VideoDetailConstraints.State.COLLAPSED, transition)
        setDimBackgroundVisibility(false)
        videoDetailsFragment.notifyUiStateChangeToChildFragments(VideoDetailsFragment.VideoDetailUiStateListener.UiState.COLLAPSED)
    }

    override fun expand(dispatchScreenEvent: Boolean, endAction: () -> Unit) {
        // Same early exit as collapse; otherwise any open metadata search fragment is found by its
        // TAG and disposed before expanding.
        if (videoDetailsFragment.constraints.state == VideoDetailConstraints.State.EXPANDED) {
            endAction()
            return
        }
        (videoDetailsFragment.parentFragmentManager.findFragmentByTag(MetadataSearchFragment.TAG) as? MetadataSearchFragment)?.dispose()

        val transition = ExpandVideoDetailTransition(
            endAction = VideoDetailsFragmentExpandTransitionListener(videoDetailsFragment, endAction)
        )
        TransitionManager.beginDelayedTransition(videoDetailsFragment.detailsBinding.container, transition)
        videoDetailsFragment.constraints.applyConstraints(videoDetailsFragment.detailsBinding.container, VideoDetailConstraints.State.EXPANDED, transition)
        videoDetailsFragment.notifyUiStateChangeToChildFragments(VideoDetailsFragment.VideoDetailUiStateListener.UiState.EXPANDED)
        // The screen event is sent only on request, after the transition starts but without
        // waiting for it to finish.
        if (dispatchScreenEvent) {
            videoDetailsFragment.sendScreenEvent()
        }
        setDimBackgroundVisibility(true)
    }

    override fun navigateTo(navigationTarget: NavigationTarget) {
        videoDetailsFragment.orientationManager.undoOrientationChanges()
        val glue = videoDetailsFragment.playbackControlGlue
        // Unlike collapse, this pause does not set wasPlayingBeforeCollapsing.
        glue.pause()
        // If homeActivity is null nothing navigates, yet orientation has already been undone and
        // playback paused.
        videoDetailsFragment.homeActivity?.navigateTo(navigationTarget)
    }

    override fun onNewVideoRect(videoRect: Rect?) {
        // PiP parameters are refreshed only outside picture-in-picture mode; a null rect is passed
        // through unchanged.
        if (!videoDetailsFragment.isInPictureInPictureMode) {
            videoDetailsFragment.homeActivity?.updatePipParams(videoRect)
        }
    }

    override fun openCollectionDetails(collectionId: Long) {
        val collectionDetailsFragment = CollectionDetailsFragment.newInstance(collectionId)
        videoDetailsFragment.homeActivity?.navigateToFragment(collectionDetailsFragment)
    }

    override fun openMetadataSearch(metadata: SearchableMetadata) {
        // Without a current video item id nothing happens; the id and the Video type identify the
        // source item for the search.
        videoDetailsFragment.model.videoContext.value?.item?.id?.let { videoId ->
            val metadataSearchFragment = MetadataSearchFragment.newInstance(
                metadata = metadata,
                itemId = videoId,
                itemType = AnalyticsItemType.Video,
                contextParent = videoDetailsFragment.contextParent
            )
            // Added under its TAG, so expand can later find and dispose it, with a fast fade-in
            // enter and no exit or pop animations.
            videoDetailsFragment.homeActivity?.navigateToFragment(metadataSearchFragment, MetadataSearchFragment.TAG, customAnimations = intArrayOf(R.anim.fade_in_fast, 0, 0, 0))
            // Observation starts only after the collapse ends, or at once if the panel is already
            // collapsed.
            collapse(endAction = VideoDetailsFragmentOpenMetadataSearchAction(metadataSearchFragment))
        }
    }

    override fun setReminder(itemContext: ItemContext<*>) {
        // Skipped when the fragment has no context.
        videoDetailsFragment.context?.let {
            SetReminderController(it).forItem(itemContext)
        }
    }

    override fun showActionsDialog(
        itemContext: ItemContext<*>,
        actions: List<ItemActionsController.Action>,
        onAccessDenied: (AccessResult.AccessDenied) -> Unit
    ) {
        // The dialog is kept on the fragment; the field becomes null when there is no context.
        videoDetailsFragment.itemActionDialog = videoDetailsFragment.context?.let { context ->
            with(ItemActionsDialog) {
                context.showActionsDialog(
                    videoDetailsFragment.model.itemActionsController,
                    itemContext,
                    actions,
                    onAccessDenied = onAccessDenied
                )
            }
        }
    }

    override fun showHdcpErrorMessage(cryptoException: MediaCodec.CryptoException, onDismiss: () -> Unit) {
        videoDetailsFragment.showCryptoError(cryptoException, onDismiss)
    }

    override fun showPostCommentErrorMessage(message: String) {
        // Uses the application-level toast, so no fragment context is needed.
        VHXApplication.showToast(message)
    }

    override fun showSortItemsDialog() {
        // A fixed set of choices in display order; the current choice comes from the model and a
        // selection writes back to model.ordering through the listener.
        val ordering = listOf(
            SortItemsDialogFactory.Ordering.Default,
            SortItemsDialogFactory.Ordering.ScheduledDate,
            SortItemsDialogFactory.Ordering.Alphabetical
        )
        val state = SortItemsDialogFactory.State(
            currentOrdering = videoDetailsFragment.model.ordering,
            allOrderings = ordering,
            onOrderingSelected = VideoDetailsFragmentSortOrderingListener(videoDetailsFragment)
        )
        // No dialog is shown without a context.
        videoDetailsFragment.context?.let { SortItemsDialogFactory.show(it, state) }
    }
}
