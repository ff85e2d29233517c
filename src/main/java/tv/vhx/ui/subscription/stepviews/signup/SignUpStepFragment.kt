/*
 * Subclasses supply the form, the entered values, the checks and the already-registered message.
 * onContinueButtonClicked runs the shared submit path. It validates the email, password and name,
 * saves the email, and reads the opt-in box if the layout has one. It then signs up on the io
 * scheduler and handles the result on the main thread.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.ApiException
import tv.vhx.controllers.UserController
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * Account creation step: the subclass supplies the form; [onContinueButtonClicked] creates the
 * account and, once signed in, sends ALL_SET. An address already registered (HTTP 409) shows
 * [showEmailAlreadyRegisteredMessage]; other failures the network error.
 */
abstract class SignUpStepFragment : StepFragment() {

    abstract override val screen: Screen

    open var continueButton: View? = null

    abstract fun getEmail(): String
    abstract fun getPassword(): String
    abstract fun isValidEmail(): Boolean
    abstract fun isValidName(): Boolean
    abstract fun isValidPassword(): Boolean
    abstract fun showEmailAlreadyRegisteredMessage()

    open fun onContinueButtonClicked(view: View) {
        // The checks run in this order and stop at the first that fails. Any message shown for a
        // failed check is up to the subclass.
        if (!isValidEmail() || !isValidPassword() || !isValidName()) return
        VHXApplication.preferences.subscriptionEmail = getEmail()
        // A layout without the opt-in row sends false.
        val marketingOptIn = findViewById<TvIasActionView>(R.id.new_account_marketing_opt_in)?.isChecked ?: false
        showLoading()
        // The subscription is kept in compositeDisposable. hideLoading runs before either error
        // message, and only an ApiException with code 409 gets the already-registered message.
        UserController.signUp(getEmail(), getPassword(), marketingOptIn = marketingOptIn)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { sendStepEvent(GateFragment.ALL_SET) },
                onError = { error ->
                    hideLoading()
                    if ((error as? ApiException)?.code == 409) showEmailAlreadyRegisteredMessage() else showNetworkError()
                }
            )
            .addTo(compositeDisposable)
    }
}
