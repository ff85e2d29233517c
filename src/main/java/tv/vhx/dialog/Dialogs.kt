package tv.vhx.dialog

import android.media.MediaCodec
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.tv.home.OttDialog

/*
 * Message dialogs of the app, each an OttDialog (framed on TV and tablet, a bottom sheet on
 * phones). Those on a Fragment show in its child fragment manager; nothing shows once its
 * state is saved.
 */

private fun Fragment.showDialog(dialog: OttDialog) = showIn(childFragmentManager, dialog)

private fun showIn(fragmentManager: FragmentManager, dialog: OttDialog) {
    if (!fragmentManager.isStateSaved) dialog.show(fragmentManager)
}

/** A message with one OK button; [onDismiss] runs however the dialog closes. */
private fun message(title: Int, message: Int, onDismiss: (() -> Unit)? = null) =
    OttDialog.newInstance(title, message)
        .setPrimaryButton(R.string.dialog_ok_button)
        .setOnDismissListener { onDismiss?.invoke() }

fun Fragment.showCouldNotLoadContentError(onDismiss: () -> Unit) =
    showDialog(message(R.string.dialog_content_load_error_title, R.string.dialog_content_load_error_message, onDismiss))

fun Fragment.showGeoBlockedError(onDismiss: () -> Unit) =
    showDialog(message(R.string.dialog_geo_blocked_title, R.string.dialog_geo_blocked_message, onDismiss))

/** The coming-soon (pre-order) notice with the server's [message]. */
fun Fragment.showComingSoonMessage(message: String, onDismiss: () -> Unit) = showDialog(
    OttDialog.newInstanceForPreOrderDialog(R.string.dialog_coming_soon_title, message)
        .setPrimaryButton(R.string.dialog_ok_button)
        .setOnDismissListener { onDismiss() }
)

/** A downloaded file is missing: download it again, or stop the download. */
fun Fragment.showFileNotFoundError(onRedownload: () -> Unit, onStop: () -> Unit) = showDialog(
    OttDialog.newInstance(R.string.dialog_file_not_found_title, R.string.dialog_file_not_found_message)
        .setPrimaryButton(R.string.dialog_download_again_button, action = onRedownload)
        .setSecondaryButton(R.string.dialog_stop_download_button, onStop)
)

fun Fragment.showUnsupportedDrmError() =
    showDialog(message(R.string.dialog_unsupported_drm_title, R.string.dialog_unsupported_drm_message))

/** The device can't decrypt the video (e.g. HDCP on the output is missing). */
fun Fragment.showCryptoError(exception: MediaCodec.CryptoException, onDismiss: () -> Unit) = showDialog(
    message(R.string.dialog_crypto_error_title, R.string.dialog_crypto_error_message, onDismiss)
        .setErrorCodeText(exception.errorCode.toString())
)

/** A purchase/sign-up transaction failed with [errorCode]: retry it or cancel. */
fun Fragment.showTransactionError(errorCode: String, onRetry: () -> Unit, onCancel: () -> Unit) = showDialog(
    OttDialog.newInstance(R.string.dialog_transaction_error_title, R.string.dialog_transaction_error_message)
        .setErrorCodeText(errorCode)
        .setPrimaryButton(R.string.general_try_again_button, action = onRetry)
        .setSecondaryButton(R.string.general_cancel_button, onCancel)
        .setOnCancelListener { onCancel() }
)

/** The sign-up email has an account already: sign in with it, or try another email. */
fun Fragment.showEmailAlreadyRegisteredMessage(onSignIn: () -> Unit, onTryAgain: () -> Unit) = showDialog(
    OttDialog.newInstance(R.string.dialog_email_registered_title, R.string.dialog_email_registered_message)
        .setPrimaryButton(R.string.dialog_sign_in_button, action = onSignIn)
        .setSecondaryButton(R.string.general_try_again_button, onTryAgain)
)

fun Fragment.showNewAccountNetworkError() =
    showDialog(message(R.string.dialog_new_account_network_error_title, R.string.dialog_new_account_network_error_message))

/** Asks to sign out; [onConfirm] signs out. */
fun openSignOutDialog(fragment: Fragment, onConfirm: () -> Unit) = fragment.showDialog(
    OttDialog.newInstance(R.string.dialog_sign_out_title, R.string.dialog_sign_out_message)
        .setPrimaryButton(R.string.dialog_sign_out_button, action = onConfirm)
        .setSecondaryButton(R.string.general_cancel_button)
)

/** The microphone is needed for voice search: [onRetry] asks for the permission again. */
fun requestMicPermissionRetry(fragmentManager: FragmentManager, onRetry: () -> Unit) = showIn(
    fragmentManager,
    OttDialog.newInstance(R.string.dialog_mic_permission_title, R.string.dialog_mic_permission_retry_message)
        .setPrimaryButton(R.string.general_try_again_button, action = onRetry)
        .setSecondaryButton(R.string.general_cancel_button)
)

/** The microphone permission is denied for good: [onOpenSettings] opens the app's settings. */
fun showMicPermissionDeniedMessage(fragmentManager: FragmentManager, onOpenSettings: () -> Unit) = showIn(
    fragmentManager,
    OttDialog.newInstance(R.string.dialog_mic_permission_title, R.string.dialog_mic_permission_denied_message)
        .setPrimaryButton(R.string.dialog_open_settings_button, action = onOpenSettings)
        .setSecondaryButton(R.string.general_cancel_button)
)
