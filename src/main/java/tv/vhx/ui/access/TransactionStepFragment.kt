/*
 * Base screen for a step that runs a transaction, shows a loading view while it works, and
 * switches to an error screen with retry and support actions when it fails. The state property
 * drives everything: setting INITIAL from a different value starts the transaction and fades to
 * the loading view, and setting ERROR sends an analytics screen event and shows the error views.
 * Subclasses supply startTransaction, onTransactionCanceled and showCancelTransactionButton. They
 * should call setErrorCodeText before setting ERROR, because the error screen reads the stored
 * code text. Mobile inflates its own error views, while TV shows a dialog.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.dialog.showTransactionError
import tv.vhx.extension.underline
import tv.vhx.support.ZendeskHelper
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Device
import tv.vhx.util.ExceptionWithCode

abstract class TransactionStepFragment : StepFragment() {

    /**
     * State stays null until createContentView first assigns INITIAL.
     */
    enum class State { INITIAL, ERROR }

    /**
     * INITIAL only acts on a change, so setting it again while loading does not restart the
     * transaction. ERROR acts on every assignment. fullAnimation is true on mobile or on the first
     * assignment, so the first TV load delays its subtitle, but a TV retry from ERROR shows it at
     * once.
     */
    internal var state: State? = null
        set(value) {
            if (value == State.INITIAL && field != value) {
                goToInitialState(isMobileAnimation = Device.isMobile, fullAnimation = Device.isMobile || field == null)
            } else if (value == State.ERROR) {
                showErrorScreenInternal()
            }
            // The field is written after the branches, so the null test above still sees the
            // previous value.
            field = value
        }
    private var errorTextView: TextView? = null
    /**
     * Stays empty until setErrorCodeText runs, so an error shown before that displays no code.
     */
    private var errorCodeText: String = ""
    private var retryButton: View? = null
    private var supportButton: TextView? = null
    /**
     * Subclasses assign this, and onDestroyView disposes it.
     */
    protected var disposable: Disposable? = null

    /**
     * Resolved once and then kept. On TV it is the title view, so subtitle animations there act on
     * the title.
     */
    private val progressSubtitleView: TextView? by lazy {
        if (Device.isTv) titleTextView else findViewById<TextView>(R.id.subscription_progress_bar_text)
    }

    abstract fun startTransaction()

    abstract fun onTransactionCanceled()

    abstract fun showCancelTransactionButton()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_transaction_step, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops pending work from reaching views that no longer exist.
        disposable?.dispose()
    }

    private fun setupMobileErrorScreen(container: ViewGroup?) {
        // Inflating attaches the layout to the container, which lets the findViewById calls below
        // find the buttons.
        View.inflate(context, R.layout.subscription_setting_thins_up_layout, container)

        supportButton = findViewById<TextView>(R.id.new_account_support_button)?.apply {
            val supportText = VHXApplication.context.getString(R.string.general_contact_support_text)
            // The support text is put into the notice format and then underlined within the
            // result.
            text = String.format(VHXApplication.context.getString(R.string.subscription_plans_help_notice_text), supportText).underline(supportText)
            setOnClickListener { ZendeskHelper.openZendeskActivity(context) }
        }

        retryButton = findViewById<View>(R.id.new_account_retry_button)?.apply {
            // Blocks repeated taps for a second, reports the retry, and restarts the transaction.
            setOnClickListener(MobileErrorRetryClickListener(this, TimeUnit.SECONDS.toMillis(1), this@TransactionStepFragment))
        }

        errorTextView = findViewById(R.id.new_account_error_code)
    }

    override fun createContentView(container: ViewGroup?) {
        // Only mobile gets the inline error views. Other devices just hide the action buttons.
        if (Device.isMobile) {
            setupMobileErrorScreen(container)
        } else {
            hideActionButtons(false)
        }

        // Title and description start transparent, so the later fades have a known starting alpha.
        descriptionTextView?.alpha = 0f
        titleTextView?.alpha = 0f
        // On a fresh view the field is still null, so this starts the transaction with the full
        // animation.
        state = State.INITIAL
    }

    override fun onBackPressed(): Boolean {
        // Back is always consumed here and handed to the subclass as a cancellation.
        onTransactionCanceled()
        return true
    }

    private fun showErrorScreenInternal() {
        AnalyticsClient.sendScreenEvent(Screen.RETRY_REGISTRATION)
        goToErrorState()
    }

    protected fun setErrorCodeText(exception: Exception?) {
        // Try to cast itself, if it fails try to cast the first cause
        val httpException = exception as? HttpException ?: exception?.cause as? HttpException
        // Example: a bare HttpException with code 404 gives "<prefix>404-000", and a null
        // exception gives "<prefix>000-000". %03d only pads, so codes above 999 print all their
        // digits.
        val errorCode = httpException?.code() ?: 0
        val innerErrorCode = (exception as? ExceptionWithCode)?.code ?: 0

        errorCodeText = String.format("%s%03d-%03d",
            getString(R.string.subscription_setting_things_up_error_code_text),
            errorCode, innerErrorCode)
    }

    override fun showNetworkError() {
        state = State.ERROR
    }

    /**
     * Navigation stays locked for the whole transaction.
     */
    override val allowNavigation get() = false

    private fun goToInitialState(isMobileAnimation: Boolean, fullAnimation: Boolean) {
        // The transaction starts before any animation, so a retry from ERROR restarts the work at
        // once.
        startTransaction()

        // Off mobile the fade-outs take 0 ms, so views hide immediately.
        val shortDuration = if (isMobileAnimation) 300L else 0L

        hideActionButtons(false)

        retryButton?.animate()?.alpha(0f)?.setDuration(shortDuration)?.withEndAction { retryButton?.visibility = View.INVISIBLE }?.start()
        supportButton?.animate()?.alpha(0f)?.setDuration(shortDuration)?.withEndAction { supportButton?.visibility = View.INVISIBLE }?.start()
        descriptionTextView?.animate()?.alpha(0f)?.setDuration(shortDuration)?.withEndAction { setDescription(null) }?.start()
        // The title's end action sets the loading title, shows the progress bar and fades in the
        // subtitle, waiting 2000 ms first when the full animation is on.
        titleTextView?.animate()?.alpha(0f)?.setDuration(shortDuration)?.withEndAction {
            setTitle(VHXApplication.context.getString(R.string.subscription_settings_things_text))

            showLoading()

            progressSubtitleView?.animate()
                ?.alpha(1f)
                ?.setDuration(if (fullAnimation) 300L else 0L)
                ?.setStartDelay(if (fullAnimation) 2000L else 0L)
                ?.withStartAction { progressSubtitleView?.visibility = View.VISIBLE }
                ?.start()
        }?.start()

        errorTextView?.animate()?.alpha(0f)?.setDuration(shortDuration)?.withEndAction { errorTextView?.visibility = View.INVISIBLE }?.start()
    }

    /**
     * The end action pins alpha to 1 once the fade completes.
     */
    final override fun showLoading() {
        progressBar?.animate()
            ?.alpha(1f)
            ?.setDuration(300)
            ?.withStartAction { progressBar?.visibility = View.VISIBLE }
            ?.withEndAction { progressBar?.alpha = 1f }
            ?.start()
    }

    override fun hideLoading() {
        progressBar?.animate()
            ?.alpha(0f)
            ?.setDuration(300)
            ?.withEndAction { progressBar?.visibility = View.INVISIBLE }
            ?.start()
    }

    /**
     * Fades out for 200 ms, swaps the text and fades back in for 200 ms, then runs the callback,
     * about 400 ms in all. If the subtitle view is null, the callback never runs.
     */
    fun updateProgressSubtitleText(newText: String, onTextUpdated: () -> Unit) {
        progressSubtitleView?.animate()
            ?.alpha(0F)
            ?.setDuration(200)
            ?.withEndAction {
                // Update the text
                progressSubtitleView?.text = newText
                // Fade in text
                progressSubtitleView?.animate()
                    ?.alpha(1F)
                    ?.setDuration(200)
                    ?.withStartAction { progressSubtitleView?.visibility = View.VISIBLE }
                    ?.withEndAction(onTextUpdated)
                    ?.start()
            }
            ?.start()
    }

    /**
     * On TV a dialog offers a retry, which sets INITIAL again, and a cancel, which calls
     * onTransactionCanceled. On other devices the views are faded out and back in with error text.
     */
    protected open fun goToErrorState() {
        if (Device.isTv) {
            showTransactionError(errorCodeText, { state = State.INITIAL }, ::onTransactionCanceled)
        } else {
            // Hide loading screen
            hideLoading()

            // Description
            descriptionTextView?.animate()?.alpha(0f)?.setDuration(300)
                ?.withEndAction {
                    setDescription(VHXApplication.context.getString(R.string.subscription_setting_things_up_error_message_text))
                    descriptionTextView?.animate()?.alpha(1f)?.setDuration(300)
                        ?.withStartAction { descriptionTextView?.visibility = View.VISIBLE }
                        ?.withEndAction {
                            descriptionTextView?.alpha = 1F
                        }?.start()
                }?.start()

            // Title
            titleTextView?.animate()?.alpha(0f)?.setDuration(300)
                ?.withEndAction {
                    // Running the rest inside the title's end action makes the buttons, the error
                    // code and the cancel button appear only after the title's 300 ms fade-out.
                    setTitle(VHXApplication.context.getString(R.string.subscription_setting_things_up_error_title_text))
                    titleTextView?.animate()?.alpha(1f)?.setDuration(300)
                        ?.withStartAction { titleTextView?.visibility = View.VISIBLE }
                        ?.withEndAction {
                            titleTextView?.alpha = 1F
                        }?.start()

                    // Try Again button
                    retryButton?.animate()?.alpha(1f)?.setDuration(300)
                        ?.withStartAction { retryButton?.visibility = View.VISIBLE }
                        ?.withEndAction {
                            retryButton?.alpha = 1F
                        }?.start()

                    // Need Help button
                    supportButton?.animate()?.alpha(1f)?.setDuration(300)
                        ?.withStartAction { supportButton?.visibility = View.VISIBLE }
                        ?.withEndAction {
                            supportButton?.alpha = 1F
                        }?.start()

                    // Error Code
                    errorTextView?.text = errorCodeText
                    errorTextView?.animate()?.alpha(1f)?.setDuration(300)
                        ?.withStartAction { errorTextView?.visibility = View.VISIBLE }
                        ?.withEndAction {
                            errorTextView?.alpha = 1F
                        }?.start()

                    // The subclass adds its cancel option only after the error views begin to
                    // appear.
                    showCancelTransactionButton()
                }?.start()
        }
    }

    /**
     * Only TV defers to the base class. Every other device type runs these animations itself.
     */
    override fun handleOwnAnimations(): Boolean {
        return when (Device.type) {
            Device.Type.TV -> super.handleOwnAnimations()
            else -> true
        }
    }

    companion object {
        /**
         * Values are in milliseconds: 30 000 is 30 s and 5 000 is 5 s.
         */
        const val RETRY_TIMEOUT_MILLIS = 30000L
        const val RETRY_DELAY_MILLIS = 5000L
    }
}
