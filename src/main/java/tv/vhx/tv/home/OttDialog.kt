package tv.vhx.tv.home

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import com.google.android.material.bottomsheet.BottomSheetDialog
import tv.vhx.BuildConfig
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.support.ZendeskActivity
import tv.vhx.util.Branded
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

/**
 * This is a builder-style dialog: setters store values in fields, and those values are applied in
 * onViewCreated. Only values put into arguments survive recreation of the fragment.
 */
class OttDialog : DialogFragment() {

    private var title: TextView? = null
    private var titleString: String? = null
    internal var message: TextView? = null
    private var messageString: CharSequence? = null
    internal var primaryButton: AppCompatTextView? = null
    private var secondaryButton: AppCompatTextView? = null
    private var secondaryButtonTextRes = 0
    private var primaryButtonText = ""
    private var screen: Screen? = null
    private var primaryButtonAction: (() -> Unit)? = null
    private var secondaryButtonAction: (() -> Unit)? = null
    private var appVersion: TextView? = null
    private var closeButton: AppCompatImageView? = null
    internal var progressBar: FrameLayout? = null
    private var errorCodeText: TextView? = null
    private var errorCodeString: String? = null
    private var footerText: TextView? = null
    private var footerString: CharSequence? = null
    private var onCancelListener: (((dialog: DialogInterface) -> Unit))? = null
    private var onDismissListener: (((dialog: DialogInterface) -> Unit))? = null
    /**
     * showProgress and hideProgress may run before the view exists. This value is applied to the
     * progress bar in onViewCreated.
     */
    private var progressBarVisibilityCache = View.GONE
    private var dismissAfterClick = true

    var onViewCreatedListener: (((view: View) -> Unit))? = null

    /**
     * getLong returns 0, not -1, when arguments exist without VIDEO_ID. -1 only means there are no
     * arguments at all.
     */
    val videoId: Long get() = arguments?.getLong(VIDEO_ID) ?: -1
    /**
     * Also false when arguments exist but lack IS_TRAILER.
     */
    val isTrailer: Boolean get() = arguments?.getBoolean(IS_TRAILER) ?: false

    private var showAppVersion = false

    private fun setTheme(@StyleRes theme: Int) {
        // Reuses any existing bundle, so VIDEO_ID, IS_TRAILER and DEVICE_LIMIT are kept alongside
        // THEME_RES.
        val bundle = arguments ?: bundleOf()
        bundle.putInt(THEME_RES, theme)
        arguments = bundle
    }

    /**
     * Sets the text of the secondary button and the action run when it is pressed.
     *
     * Passing 0 as [stringRes] hides the button.
     *
     * @param stringRes The text to display on the button
     * @param action A higher-order function that runs when the user presses the button. The dialog is
     * dismissed after the action, or right away when no action is given.
     */
    fun setSecondaryButton(@StringRes stringRes: Int, action: (() -> Unit)? = null): OttDialog {
        secondaryButtonTextRes = stringRes
        secondaryButtonAction = action
        return this
    }

    /**
     * @param stringRes The text to display
     * @param dismissAfterClick Whether or not the button will dismiss the dialog when pressed
     * @param action A high-order function that will be executed when the primary button is pressed.
     */
    fun setPrimaryButton(@StringRes stringRes: Int, dismissAfterClick: Boolean = true, action: (() -> Unit)? = null): OttDialog {
        setPrimaryButton(VHXApplication.getString(stringRes), dismissAfterClick, action)
        return this
    }

    /**
     * @param text The text to display
     * @param dismissAfterClick Whether or not the button will dismiss the dialog when pressed
     * @param action A high-order function that will be executed when the primary button is pressed.
     */
    fun setPrimaryButton(text: String, dismissAfterClick: Boolean = true, action: (() -> Unit)? = null): OttDialog {
        primaryButtonText = text
        primaryButtonAction = action
        this.dismissAfterClick = dismissAfterClick
        return this
    }

    private fun setupButtons() {
        // A resource id of 0 means there is no secondary button.
        if (secondaryButtonTextRes != 0) {
            secondaryButton?.setText(secondaryButtonTextRes)
            if (Device.isTv) {
                secondaryButton?.updateColorsDynamically()
            }
            secondaryButton?.visibility = View.VISIBLE
            secondaryButton?.setOnClickListener(OttDialogSecondaryButtonClickListener(this))
        } else {
            secondaryButton?.visibility = View.GONE
        }

        if (primaryButtonText.isNotEmpty()) {
            // theme is the value set by setStyle in onCreate. A TvThemedDialog_Destructive value
            // can only come from THEME_RES on TV, and it wins over the focus-driven colors.
            if (theme == R.style.TvThemedDialog_Destructive) {
                primaryButton?.setTextColor(ThemeManager.getTextColor(R.color.error_color))
            } else if (Device.isTv) {
                primaryButton?.updateColorsDynamically()
            }
            primaryButton?.text = primaryButtonText
            primaryButton?.visibility = View.VISIBLE
            primaryButton?.setOnClickListener(OttDialogPrimaryButtonClickListener(this))
            // Primary gets initial focus for D-pad navigation. Secondary only gets it when there
            // is no primary button.
            primaryButton?.requestFocus()
        } else {
            primaryButton?.visibility = View.GONE
            if (secondaryButton?.visibility == View.VISIBLE)
                secondaryButton?.requestFocus()
        }

        closeButton?.setOnClickListener(OttDialogCloseButtonClickListener(this))

        // The close button is only shown on tablets.
        closeButton?.visibility = if (Device.isTablet) View.VISIBLE else View.GONE
    }

    /** Secondary button click. */
    internal fun onSecondaryButtonClick(@Suppress("UNUSED_PARAMETER") view: View) {
        secondaryButtonAction?.invoke()
        // The secondary button always dismisses, whereas the primary one honours
        // dismissAfterClick.
        dismiss()
    }

    /** Primary button click. */
    internal fun onPrimaryButtonClick(@Suppress("UNUSED_PARAMETER") view: View) {
        primaryButtonAction?.invoke()
        if (dismissAfterClick) {
            dismiss()
        }
    }

    /** Close button click. */
    internal fun onCloseButtonClick(@Suppress("UNUSED_PARAMETER") view: View) = dismiss()

    /**
     * Colors are resolved once when this is called. The listener then swaps tint and text color on
     * each focus change.
     */
    private fun AppCompatTextView.updateColorsDynamically() {
        val backgroundColor = ContextCompat.getColor(context, Branded.focusColor)
        val contrastedTextColor = ThemeManager.getContrastedColor(backgroundColor)

        val defaultTextColor = ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)

        // Change button text & color on change focus change
        onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            if (focused) {
                ThemeManager.tintBackground(this)
                setTextColor(contrastedTextColor)
            } else {
                background?.setTintList(null)
                setTextColor(defaultTextColor)
            }
        }
        // Ensure colors have initilized correctly
        onFocusChangeListener.onFocusChange(this, isFocused)
    }


    internal fun setupLearnMore(spannable: SpannableString, context: Context, learnMore: String) {
        val clickableSpan = ClickableTextSpan(true) {
            // toLongOrNull yields null when the resource is not numeric.
            val id = getString(R.string.zendesk_concurrent_viewing_article_id).toLongOrNull()
            val intent = Intent(context, ZendeskActivity::class.java)
            intent.putExtra(ZendeskActivity.ARTICLE_ID, id)
            startActivity(intent)
        }
        // learnMore must occur in the spannable. Otherwise indexOf gives -1 and setSpan rejects
        // the negative start. For example, a match at 40 with length 10 makes the span cover 40 to
        // 50.
        val learnMoreIndex = spannable.indexOf(learnMore)
        spannable.setSpan(clickableSpan, learnMoreIndex, learnMoreIndex + learnMore.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }

    /**
     * Hide the progress view
     */
    fun hideProgress(): OttDialog {
        progressBarVisibilityCache = View.GONE
        if (view != null) {
            progressBar?.visibility = View.GONE
        }
        return this
    }

    /**
     * Show the progress view
     */
    fun showProgress(): OttDialog {
        progressBarVisibilityCache = View.VISIBLE
        if (view != null) {
            progressBar?.visibility = View.VISIBLE
        }
        return this
    }

    /**
     * Unlike showProgress, this neither updates the cache nor has any effect before onViewCreated.
     * It fades alpha back to 1 after hideLoading left it at 0.
     */
    fun showLoading() {
        progressBar?.visibility = View.VISIBLE
        progressBar?.run {
            this.animate().alpha(1f)
                .setDuration(300)
                .withStartAction { if (isAttachedToWindow) visibility = View.VISIBLE }
                .withEndAction { if (isAttachedToWindow) visibility = View.VISIBLE }
                .start()
        }
    }

    fun hideLoading() {
        progressBar?.run {
            this.animate().alpha(0f)
                .setDuration(300)
                .withEndAction { if (isAttachedToWindow) visibility = View.GONE }
                .start()
        }
    }

    fun setScreen(screen: Screen): OttDialog {
        this.screen = screen
        return this
    }

    fun setErrorCodeText(text: String): OttDialog {
        errorCodeString = text
        return this
    }

    fun setFooterText(text: CharSequence): OttDialog {
        footerString = text
        return this
    }

    fun setTitle(@StringRes stringRes: Int) = setTitle(VHXApplication.getString(stringRes))

    fun setTitle(title: String): OttDialog {
        titleString = title
        return this
    }

    fun setMessage(@StringRes stringRes: Int) = setMessage(VHXApplication.getString(stringRes))

    fun setMessage(@StringRes stringRes: Int, vararg formatArgs: String) = setMessage(VHXApplication.context.getString(stringRes, *formatArgs))

    fun setMessage(message: CharSequence): OttDialog {
        messageString = message
        return this
    }

    fun setOnCancelListener(onCancelListener: (((dialog: DialogInterface) -> Unit))? = null): OttDialog {
        this.onCancelListener = onCancelListener
        return this
    }

    fun setOnDismissListener(onDismissListener: (((dialog: DialogInterface) -> Unit))? = null): OttDialog {
        this.onDismissListener = onDismissListener
        return this
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener?.invoke(dialog)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke(dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = if (Device.isTv) {
            R.layout.dialog_ott_tv
        } else if (Device.isTablet) {
            R.layout.dialog_ott_tablet
        } else {
            R.layout.dialog_ott_phone
        }
        return inflater.inflate(layout, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On phones, we create a bottom sheet dialog.
        // On tablets and TVs, we create a regular dialog.
        if (Device.isTv) {
            // Without THEME_RES (e.g. the bundle from newInstanceForConcurrentDialog) the dialog
            // takes TvThemedDialog.
            setStyle(STYLE_NO_FRAME, arguments?.getInt(THEME_RES, R.style.TvThemedDialog) ?: R.style.TvThemedDialog)
        } else if (!Device.isTablet) {
            val theme = if (VHXApplication.preferences.useLightTheme) R.style.DestructiveBottomSheetDialogThemeLight else R.style.DestructiveBottomSheetDialogTheme
            setStyle(STYLE_NORMAL, theme)
        }

        // screen is a plain field, so after the fragment is recreated it is null and no event is
        // sent.
        screen?.also {
            AnalyticsClient.sendScreenEvent(it)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if (Device.isTv) {
            super.onCreateDialog(savedInstanceState)
        } else if (Device.isTablet) {
            // Tablets use a plain Dialog. onCreate sets no style for them.
            Dialog(requireContext())
        } else {
            // On phones the bottom sheet gets its style here directly.
            BottomSheetDialog(requireContext(), R.style.BottomSheetDialogNoShadowTheme)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup buttons
        primaryButton = view.findViewById(R.id.primaryButton)
        secondaryButton = view.findViewById(R.id.secondaryButton)
        closeButton = view.findViewById(R.id.closeButton)

        title = view.findViewById<TextView>(R.id.title)?.apply {
            text = titleString
            visibility = if (titleString.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        message = view.findViewById<TextView>(R.id.message)?.apply {
            text = messageString
            visibility = if (messageString.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        footerText = view.findViewById<TextView>(R.id.footerText)?.apply {
            text = footerString
            visibility = if (footerString.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        // A null code leaves the view INVISIBLE, so it still takes space, unlike the GONE fields
        // above. An empty string is shown as VISIBLE.
        errorCodeText = view.findViewById<TextView?>(R.id.errorCodeText)?.apply {
            text = errorCodeString
            if (errorCodeString == null) {
                this.visibility = View.INVISIBLE
            } else {
                this.visibility = View.VISIBLE
            }
        }
        // Must follow the findViewById calls above, because setupButtons works on those fields.
        setupButtons()

        appVersion = view.findViewById<TextView?>(R.id.app_version)?.apply {
            visibility = if (showAppVersion) View.VISIBLE else View.GONE
            text = VHXApplication.getDisplayVersion()
        }

        progressBar = view.findViewById<FrameLayout?>(R.id.progressBar)?.apply {
            visibility = progressBarVisibilityCache
        }

        // Runs last, so it can override the texts set above. The manage-devices factory rewrites
        // the message this way.
        this.onViewCreatedListener?.invoke(view)
    }

    override fun onResume() {
        super.onResume()
        if (Device.isTablet) {
            // The width is in dp and converted to pixels, e.g. 400dp at density 2.0 gives 800px.
            // The height wraps content.
            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DIALOG_WIDTH_DP, resources.displayMetrics).toInt()
            dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(if (Device.isTv || Device.isTablet) R.style.TvDialogFadeAnimation else R.style.BottomSheetAnimation)
    }


    /**
     * showAppVersion is read in onViewCreated, so it must be set before show. The tag is the fully
     * qualified class name, which differs from TAG.
     */
    fun show(fragmentManager: FragmentManager, showAppVersion: Boolean = false) {
        this.showAppVersion = showAppVersion
        show(fragmentManager, OttDialog::class.java.name)
    }

    companion object {

        private const val THEME_RES = "theme_res"
        const val VIDEO_ID = "video_id"
        const val IS_TRAILER = "is_trailer"

        /**
         * Source tag key.
         */
        const val SOURCE_TAG = "source_tag"

        /**
         * Device limit key, used to store the authorized devices limit passed to the Concurrent Overlay.
         */
        const val DEVICE_LIMIT = "device_count"

        /**
         * Action key used to store the Concurrent View action performed by the user.
         * Values are passed back to the parent object based off of interactions from the user.
         */
        const val ACTION_KEY = "concurrent_action_key"

        /**
         * Action used to manage active devices registered with the OTT account.
         */
        const val ACTION_MANAGE_DEVICES = "action_manage_devices"

        /**
         * Action used to attempt to retry the last video that was tried to be played by the user.
         */
        const val ACTION_TRY_AGAIN = "action_try_again"

        /**
         * Action used to cancel concurrent overlay dialog.
         */
        const val ACTION_CANCEL = "action_cancel"

        /**
         * [OttDialog] Tag key used during device management interactions.
         */
        const val TAG_MANAGE_DEVICES = "ManageDevicesDialog"

        /**
         * Key to signal the user signed out of device management.
         */
        const val MANAGE_DEVICES_SIGN_OUT = "manage_devices_signed_out"

        /**
         * Key to signal the user canceled out of device management.
         */
        const val MANAGE_DEVICES_CANCEL = "manage_devices_cancel"

        /**
         * Fragment result request key for interactions during concurrent overlays.
         */
        const val CONCURRENT_VIEW = "concurrent_view"

        /**
         * Tag used to identify the `OttDialog`.
         */
        const val TAG = "OttDialog"

        /**
         * Dialog width on tablets, in dp
         */
        const val DIALOG_WIDTH_DP = 400f

        /**
         * Delivers ACTION_KEY to whatever listener is registered for CONCURRENT_VIEW.
         */
        internal fun sendConcurrentViewAction(dialog: OttDialog, concurrentAction: String) {
            dialog.setFragmentResult(CONCURRENT_VIEW, bundleOf(ACTION_KEY to concurrentAction))
        }

        fun newInstance(title: Int? = null, message: Int? = null, theme: Int? = null, screen: Screen? = null): OttDialog {
            // A null resource becomes "", which onViewCreated hides as blank.
            return newInstance(title?.let { VHXApplication.getString(it) } ?: "", message?.let { VHXApplication.getString(it) } ?: "", theme, screen)
        }

        fun newInstance(title: String, message: String, theme: Int? = null, screen: Screen? = null): OttDialog {
            return OttDialog().apply {
                setTitle(title)
                setMessage(message)
                theme?.let {
                    setTheme(it)
                }
                screen?.let {
                    setScreen(it)
                }
            }
        }

        /**
         * Create a new [OttDialog] with configurations used when initiating playback on a concurrent threshold sign in.
         *
         * @param deviceCount Total authorized permissible devices the logged in user's OTT can access.
         * @param videoId Id of the video the user tried to play.
         * @param isTrailer Denotes whether or not the piece of content being tried to be played back is a trailer or not
         */
        fun newInstanceForConcurrentDialog(deviceCount: Int?, videoId: Long, isTrailer: Boolean): OttDialog {
            return OttDialog().apply {
                // Replaces any earlier arguments, so THEME_RES from setTheme would be lost if set
                // before this.
                arguments = bundleOf(
                    VIDEO_ID to videoId,
                    IS_TRAILER to isTrailer
                ).apply {
                    // DEVICE_LIMIT is absent from the bundle when deviceCount is null.
                    deviceCount?.let {
                        putInt(DEVICE_LIMIT, it)
                    }
                }
                setTitle(R.string.general_prompt_too_many_devices_text)
                setScreen(Screen.CONCURRENT_LIMIT)
                // The primary button sends the result and then dismisses, since dismissAfterClick
                // defaults to true.
                setPrimaryButton(R.string.general_try_again_button, action = OttDialogConcurrentTryAgainAction(this))
                setSecondaryButton(R.string.general_manage_devices_button, OttDialogConcurrentManageDevicesAction(this))
                onViewCreatedListener = { view ->
                    // The message tells the device limit (DEVICE_LIMIT).
                    OttDialogConcurrentMessageAction(deviceCount, this)(view)
                    val copy = if (Device.isTv) R.string.concurrent_limit_tap_manage else R.string.concurrent_limit_click_manage
                    view.findViewById<TextView>(R.id.concurrent_copyline)?.apply {
                        val manageDevices = context.getString(R.string.concurrent_limit_manage_devices)
                        // The message above holds the "Learn more" link.
                        text = getString(R.string.concurrent_limit_device_string, manageDevices, context.getString(copy))
                    }
                }
            }
        }

        /**
         * Create a new [OttDialog] for the Manage Devices use-case.
         */
        fun newInstanceForManageDevicesDialog(): OttDialog {
            return OttDialog().apply {
                setTitle(R.string.general_prompt_manage_devices_title_text)
                setMessage(R.string.general_prompt_manage_devices_message_text)
                // The primary button does not dismiss: it reports the sign-out and shows loading, so
                // the dialog stays until something else closes it.
                setPrimaryButton(R.string.general_confirm_button, false, OttDialogManageDevicesSignedOutAction(this))
                // Reported under ACTION_KEY, like every other CONCURRENT_VIEW result.
                setSecondaryButton(R.string.general_cancel_button, OttDialogManageDevicesCancelAction(this))
                onViewCreatedListener = { view ->
                    OttDialogManageDevicesColorAction(this)(view)
                    view.findViewById<TextView>(R.id.message)?.apply {
                        // Splits the template around its placeholder. For example, "See %s here"
                        // gives "See " and " here", and the span then runs from the first "See "
                        // to the end of the first " here". Both pieces must occur in the message
                        // text, or indexOf returns -1.
                        val form = getString(R.string.general_prompt_manage_devices_learn_more).split("%s").toList()
                        movementMethod = LinkMovementMethod.getInstance()
                        @SuppressLint("StringFormatInvalid")
                        val formatted = getString(R.string.general_prompt_manage_devices_message_text)
                        val clickableSpan = ClickableTextSpan {
                            // Only starts the article while the fragment is attached to an
                            // activity.
                            activity?.let {
                                startActivity(Intent(context, ZendeskActivity::class.java).apply {
                                    putExtra(ZendeskActivity.ARTICLE_ID, getString(R.string.zendesk_manage_devices_article_id).toLongOrNull())
                                })
                            }
                        }
                        text = SpannableString(formatted).apply {
                            val startIndex = indexOf(form.first())
                            val endIndex = indexOf(form.last()) + form.last().length
                            setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        isClickable = true
                    }
                }
                // Runs only on cancel, such as a swipe-down or back, not on button dismissals. It
                // reports only on non-TV builds of the web flavor.
                onCancelListener = {
                    // Triggered when the dialog is cancelled, e.g. swiped down on phones
                    if (!Device.isTv && BuildConfig.FLAVOR == "web") {
                        // Uses the same ACTION_KEY as the cancel button, with
                        // MANAGE_DEVICES_SIGN_OUT as the value.
                        setFragmentResult(CONCURRENT_VIEW, bundleOf(ACTION_KEY to MANAGE_DEVICES_SIGN_OUT))
                    }
                }
            }
        }

        /**
         * Create a new [OttDialog] for the `PreOrder` use-case.
         */
        fun newInstanceForPreOrderDialog(
            title: Int? = null,
            message: String? = null,
            theme: Int? = null,
            screen: Screen? = null
        ) = newInstance(title?.let { VHXApplication.getString(it) } ?: "", message ?: "", theme, screen)
    }
}
