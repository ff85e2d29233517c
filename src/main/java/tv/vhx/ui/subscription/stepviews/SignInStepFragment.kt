/*
 * Builds the sign-in form in code: one column with email and password fields and two buttons,
 * added to the step's container. The continue button runs signIn. signIn checks both fields
 * locally, remembers the email in preferences and shows loading. It then signs in on the io
 * scheduler and handles the result on the main thread. The subscription is kept in
 * compositeDisposable.
 */
package tv.vhx.ui.subscription.stepviews

import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.client.ApiException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.extension.onClick
import tv.vhx.ui.access.GateFragment

/**
 * Sign in with email and password. Success sends ALL_SET; a refused sign-in (HTTP 4xx) tells the
 * credentials are wrong, other failures show the network error. "Create account" asks for sign up.
 */
class SignInStepFragment : StepFragment() {

    /**
     * These stay null until createContentView builds them. signIn then reads them as empty and
     * stops at the missing-fields check.
     */
    private var emailField: EditText? = null
    private var passwordField: EditText? = null

    override fun createContentView(viewGroup: ViewGroup?) {
        setTitle(R.string.sign_in_step_title_text)
        setDescription(null)
        // Without a container nothing is built, but the title and description are still set.
        val context = viewGroup?.context ?: return
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        emailField = EditText(context).apply {
            id = R.id.sign_in_email_field
            setHint(R.string.sign_in_step_email_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // Prefilled with the last email entered here or in the sign-up step, since both write
            // subscriptionEmail.
            setText(VHXApplication.preferences.subscriptionEmail)
        }.also { column.addView(it) }
        passwordField = EditText(context).apply {
            id = R.id.sign_in_password_field
            setHint(R.string.sign_in_step_password_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }.also { column.addView(it) }
        column.addView(Button(context).apply {
            id = R.id.sign_in_continue_button
            setText(R.string.sign_in_step_continue_button)
            onClick { signIn() }
        })
        column.addView(Button(context).apply {
            id = R.id.sign_in_create_account_button
            setText(R.string.sign_in_step_create_account_button)
            onClick { sendStepEvent(GateFragment.SIGN_UP_REQUESTED) }
        })
        // The column spans the container's width and takes only the height it needs.
        viewGroup.addView(column, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun signIn() {
        // The email is trimmed but the password is not, so spaces in a password are sent as typed.
        val email = emailField?.text?.toString()?.trim().orEmpty()
        val password = passwordField?.text?.toString().orEmpty()
        if (email.isEmpty() || password.isEmpty()) {
            VHXApplication.showToast(R.string.sign_in_step_missing_fields_error)
            return
        }
        // Saved before the request, so the email is kept even when sign-in fails.
        VHXApplication.preferences.subscriptionEmail = email
        showLoading()
        UserController.signIn(email, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { sendStepEvent(GateFragment.ALL_SET) },
                onError = { error ->
                    hideLoading()
                    if ((error as? ApiException)?.code in 400..499) {
                        // For example, a 401 falls in 400..499 and shows this message. A 500, or
                        // an error that is not an ApiException (its code is then null), shows the
                        // network error instead.
                        VHXApplication.showToast(R.string.sign_in_step_invalid_credentials_error)
                    } else {
                        showNetworkError()
                    }
                }
            )
            .addTo(compositeDisposable)
    }
}
