/*
 * Builds a maximum-devices error text with a trailing learn-more line and shows it in the dialog's
 * message view. The view passed in only supplies the context for string lookup. If dialog.message
 * is null, nothing is shown.
 */
package tv.vhx.tv.home

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import tv.vhx.R

internal class OttDialogConcurrentMessageAction(
    private val deviceCount: Int?,
    private val dialog: OttDialog
) : (View) -> Unit {

    override fun invoke(view: View) {
        val context = view.context
        // A device count of -1 means unknown, so no count is passed to the message
        val formattedMessage = context.getString(
            R.string.general_errors_maximum_devices_message_error,
            deviceCount?.takeIf { it != -1 }
        )
        val learnMore = context.getString(R.string.general_learn_more_text)
        dialog.message?.apply {
            // The learn-more text sits after a newline at the end of the spannable, and
            // setupLearnMore gets that same string.
            text = SpannableString("$formattedMessage\n$learnMore").also { spannable ->
                dialog.setupLearnMore(spannable, this@apply.context, learnMore)
            }
            // Without LinkMovementMethod, clickable spans in the text would not respond.
            movementMethod = LinkMovementMethod.getInstance()
            visibility = View.VISIBLE
        }
    }
}
