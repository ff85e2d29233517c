/*
 * Runs the account-creation step of the subscription flow on TV: it builds the new-account form,
 * fills the email from stored preferences and moves focus from email to password to the continue
 * button as each field's editor action fires. A combined stream of text changes from both fields
 * enables the continue button only while the email and password both validate. The `mode` field
 * records which sub-state the step is in, and onBackPressed reads it to decide whether to consume
 * back. createContentView opens the validation subscription and onDestroyView disposes it.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.jakewharton.rxbinding3.widget.TextViewTextChangeEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.Password
import tv.vhx.dialog.showEmailAlreadyRegisteredMessage
import tv.vhx.dialog.showNewAccountNetworkError
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.fadeIn
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.extension.isFullyEnabled
import tv.vhx.extension.onClick
import tv.vhx.extension.orZero
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class TvSignUpStepFragment() : SignUpStepFragment() {

    /**
     * Holds the validation subscription from createContentView; it is disposed in onDestroyView so
     * it stops writing to the continue button once the views are gone.
     */
    private var disposable: Disposable? = null

    /**
     * Holds one of the companion's EMAIL_PASSWORD_FIELDS, EMAIL_RECOGNIZED or WAITING_PURCHASE
     * values; onBackPressed branches on it.
     */
    private var mode: Int = EMAIL_PASSWORD_FIELDS

    private var signInAction: View? = null

    /**
     * Each of these lookups runs findViewById on every call instead of caching, and every caller
     * handles a null result with a safe call.
     */
    private fun getEmailActionView(): TvIasActionView? = findViewById(R.id.new_account_email_field)

    private fun getMarketOptInActionView(): TvIasActionView? = findViewById(R.id.new_account_marketing_opt_in)

    private fun getPasswordActionView(): TvIasActionView? = findViewById(R.id.new_account_password_field)

    /**
     * Builds the legal notice from string resources and styles the three policy names in bold
     * white so they stand out from the rest of the text.
     */
    private fun getSpannableTermsAndPrivacyString(): SpannableString {
        val text = VHXApplication.context.getString(R.string.subscription_terms_and_privacy_notice_text)
        val cookiePolicy = VHXApplication.context.getString(R.string.general_cookie_policy_text)
        val termsOfService = VHXApplication.context.getString(R.string.general_terms_of_service_text)
        val privacy = VHXApplication.context.getString(R.string.general_privacy_policy_text)
        val allTerms = VHXApplication.context.getString(R.string.subscription_all_terms_text)

        // The inner format fills allTerms with termsOfService, cookiePolicy and privacy in that
        // order; the result then fills the single slot in text.
        val termsAndPrivacy = String.format(
            text,
            String.format(allTerms, termsOfService, cookiePolicy, privacy)
        )

        return SpannableString(termsAndPrivacy).apply {
            val termsColor = VHXApplication.getColor(R.color.white)

            termsOfService.let {
                // indexOf finds the first match, so if a policy name also appeared earlier in the
                // surrounding notice text, that earlier spot is the one styled.
                val start = termsAndPrivacy.indexOf(termsOfService)
                val end = start + termsOfService.length
                setSpan(ForegroundColorSpan(termsColor), start, end, 0)
                setSpan(StyleSpan(Typeface.BOLD), start, end, 0)
            }

            cookiePolicy.let {
                val start = termsAndPrivacy.indexOf(cookiePolicy)
                val end = start + cookiePolicy.length
                setSpan(ForegroundColorSpan(termsColor), start, end, 0)
                setSpan(StyleSpan(Typeface.BOLD), start, end, 0)
            }

            privacy.let {
                val start = termsAndPrivacy.indexOf(privacy)
                val end = start + privacy.length
                setSpan(ForegroundColorSpan(termsColor), start, end, 0)
                setSpan(StyleSpan(Typeface.BOLD), start, end, 0)
            }
        }
    }

    private fun getTextViewTermsAndPrivacy(): TextView? = findViewById(R.id.new_account_tos_text)

    /**
     * Posts the focus request rather than calling it directly, so it runs after the hideKeyboard
     * call that the editor-action handlers make straight afterwards; even a delay of 0 defers it
     * to a later turn of the message loop.
     */
    private fun View.requestFocusWithDelay(delay: Long = KEYBOARD_DISMISS_DELAY) {
        postDelayed({
            requestFocus()
        }, delay)
    }

    /**
     * Restores the plain form state: sets the mode, title and description, then shows and unlocks
     * both fields, the continue button and the terms text.
     */
    private fun setupEmailPasswordFieldsView() {
        mode = EMAIL_PASSWORD_FIELDS
        setTitle(R.string.subscription_create_account_title_text)
        // The first matching branch wins: a paid TV build gets the svod TV text, any other paid
        // build gets svod, a free TV build gets fvod TV, and everything else falls through to the
        // fvod text.
        setDescription(when {
            Device.isTv() && Branded.isPaid() -> VHXApplication.context.getString(R.string.subscription_create_account_svod_tv_text)
            Branded.isPaid() -> VHXApplication.context.getString(R.string.subscription_create_account_svod_text)
            Device.isTv() && Branded.isFree() -> VHXApplication.context.getString(R.string.subscription_create_account_fvod_tv_text)
            else -> VHXApplication.context.getString(R.string.subscription_create_account_fvod_text)
        })
        continueButton?.visibility = View.VISIBLE
        getTextViewTermsAndPrivacy()?.visibility = View.VISIBLE
        getEmailActionView()?.setEditable(true)
        getPasswordActionView()?.setEditable(true)
        getPasswordActionView()?.visibility = View.VISIBLE
    }

    override val screen: Screen
        get() = Screen.ACCOUNT_CREATION

    override var continueButton: View? = null // Is allowed to be null believe it or not.

    override fun createContentView(container: ViewGroup?) {
        View.inflate(context, R.layout.subscription_new_account_layout, container)
        continueButton = findViewById(R.id.new_account_continue_button)

        // Marketing opt in
        getMarketOptInActionView()?.apply {
            val optIn = VHXApplication.context.getString(R.string.subscription_sign_up_gdpr_notice_text)
            title = String.format(optIn, Branded.getAppName())
            // The checkbox starts from a stored default, not from anything the user entered on
            // this screen.
            isChecked = VHXApplication.preferences.marketingOptInDefault
        }

        // Email
        getEmailActionView()?.apply {
            inputEditText?.let { inputEditText ->
                inputEditText.setText(VHXApplication.preferences.subscriptionEmail)
                // Pressing the keyboard action on the email field saves the typed email back to
                // preferences, so it is pre-filled on the next visit.
                inputEditText.setOnEditorActionListener { _, _, _ ->
                    VHXApplication.preferences.subscriptionEmail = inputEditText.text.toString()

                    getPasswordActionView()?.requestFocusWithDelay()
                    inputEditText.hideKeyboard()

                    true
                }
                // Any edit clears an error shown on the email field.
                inputEditText.addOnTextChangedListener { _, _, _, _ ->
                    inputEditText.error = null
                }
            }
        }

        // Password
        getPasswordActionView()?.apply {
            inputEditText?.let { editText ->
                editText.setOnEditorActionListener { _, _, _ ->
                    continueButton?.requestFocusWithDelay()
                    editText.hideKeyboard()
                    true
                }
            }
        }

        // Starts disabled; only the validation stream below turns it on.
        continueButton?.isFullyEnabled = false

        // setup sign in action view
        signInAction = findViewById(R.id.sign_in_action)
        signInAction?.let { view ->
            view.onClick {
                sendStepEvent(GateFragment.SIGN_IN_EMAIL_PASSWORD_REQUESTED)
            }
        }

        // combineLatest waits until both fields have emitted. RxBinding's textChangeEvents emits
        // the current text on subscribe, so validity is checked once at start. After that, every
        // keystroke in either field re-runs both validators on the fields' current text. Results
        // are delayed by 400 ms and moved back to the main thread, because RxJava's delay emits on
        // its computation scheduler. An error is only printed, and the button then keeps its last
        // state.
        disposable = Observable.combineLatest(
            getEmailActionView()?.inputEditText?.let { it.textChangeEvents() },
            getPasswordActionView()?.inputEditText?.let { it.textChangeEvents() },
            BiFunction<TextViewTextChangeEvent, TextViewTextChangeEvent, Boolean> { _, _ ->
                isValidEmail() && isValidPassword()
            })
            .delay(FIRE_TV_INITIALIZATION_DELAY, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { set ->
                    continueButton?.isFullyEnabled = set
                }
            )

        val translationY = resources.getDimension(R.dimen.margin_16dp)

        // Lift the continue button on focus and reveal the terms text underneath it
        continueButton?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && getTextViewTermsAndPrivacy()?.alpha == 0f) {
                continueButton?.let {
                    if (it.isFullyEnabled) {
                        it.animate()?.let { animator ->
                            animator
                                .translationY(-(translationY + (getTextViewTermsAndPrivacy()?.height).orZero()))
                                .withEndAction {
                                    getTextViewTermsAndPrivacy()?.fadeIn()
                                }
                                .start()
                        }
                    }
                }
            }
        }

        continueButton?.setOnClickListener(::onContinueButtonClicked)

        // Form setup runs after all the listeners are attached. Focus goes to the email field
        // last, posted with no delay.
        setupEmailPasswordFieldsView()
        getTextViewTermsAndPrivacy()?.text = getSpannableTermsAndPrivacyString()
        getEmailActionView()?.requestFocusWithDelay(0)

        ThemeManager.tintBackground(
            getEmailActionView(),
            continueButton,
            getPasswordActionView(),
            getTextViewTermsAndPrivacy(),
            getMarketOptInActionView(),
            signInAction
        )
    }

    /**
     * Returns an empty string when the view or its text is missing, so the validators always
     * receive a non-null value.
     */
    override fun getEmail(): String = getEmailActionView()?.inputEditText?.text?.toString().orEmpty()

    override fun getPassword(): String = getPasswordActionView()?.inputEditText?.text?.toString().orEmpty()

    override fun isValidEmail(): Boolean = getEmail().isEmail()

    /**
     * This layout has no name field, so name validation always passes.
     */
    override fun isValidName(): Boolean = true

    override fun isValidPassword(): Boolean = Password.isValidPassword(getPassword())

    /**
     * Returning true consumes back. From WAITING_PURCHASE it returns to the form and hides the
     * loader through the UI handler. From EMAIL_RECOGNIZED it rebuilds the form inside
     * updateActionButtons and then focuses continue. Any other mode returns false, leaving back to
     * the caller.
     */
    override fun onBackPressed(): Boolean {
        when (mode) {
            WAITING_PURCHASE -> {
                mode = EMAIL_PASSWORD_FIELDS
                VHXApplication.uiHandler.post {
                    hideLoading()
                }
                return true
            }
            EMAIL_RECOGNIZED -> {
                updateActionButtons {
                    setupEmailPasswordFieldsView()
                    continueButton?.requestFocus()
                }
                return true
            }
            else -> return false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    /**
     * Sign in hands off to the email/password sign-in step. Try again forgets the stored email and
     * empties both fields, and those edits flow through the validation stream again.
     */
    override fun showEmailAlreadyRegisteredMessage() {
        showEmailAlreadyRegisteredMessage(onSignIn = {
            sendStepEvent(GateFragment.SIGN_IN_EMAIL_PASSWORD_REQUESTED)
        }, onTryAgain = {
            VHXApplication.preferences.subscriptionEmail = null
            getEmailActionView()?.inputEditText?.text?.clear()
            getPasswordActionView()?.inputEditText?.text?.clear()
        })
    }

    override fun showNetworkError() {
        showNewAccountNetworkError()
    }

    /**
     * The first three values are the `mode` states. The delays are in milliseconds, used by the
     * validation stream and by requestFocusWithDelay.
     */
    companion object {
        const val EMAIL_PASSWORD_FIELDS = 0
        const val EMAIL_RECOGNIZED = 1
        const val WAITING_PURCHASE = 2

        const val FIRE_TV_INITIALIZATION_DELAY = 400L
        const val KEYBOARD_DISMISS_DELAY = 150L
    }

    /**
     * Runs when the fragment is constructed, so loadingDelay already holds 500 before
     * createContentView builds the views.
     */
    init {
        loadingDelay = 500
    }
}
