package tv.vhx.video

/**
 * Notifies the [VideoDetailsViewModel] that the pre-order dialog was dismissed.
 */
internal class VideoDetailsFragmentPreOrderDialogDismissedCallback(
    private val viewModel: VideoDetailsViewModel
) : () -> Unit {
    override fun invoke() {
        // Carries no dialog state; only the dismissal itself reaches the view model.
        viewModel.onPreOrderDialogDismissed()
    }
}
