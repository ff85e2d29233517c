package tv.vhx.ui.subscription

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One row of the sign-up form: a [title] over a text field ([inputEditText]), or, when its
 * `android:tag` is "checkbox", a check box ([isChecked]) labelled with the title. Tag "email" and
 * "password" pick the field's input type.
 */
class TvIasActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val isCheckBox = tag == "checkbox"
    private val titleView = TextView(context)
    private val checkBox: CheckBox? = if (isCheckBox) CheckBox(context) else null

    val inputEditText: EditText? = if (isCheckBox) null else EditText(context).apply {
        inputType = when (tag) {
            "password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else -> InputType.TYPE_CLASS_TEXT
        }
        isSingleLine = true
    }

    var title: String = ""
        set(value) {
            field = value
            titleView.text = value
            checkBox?.text = value
        }

    var isChecked: Boolean
        get() = checkBox?.isChecked ?: false
        set(value) { checkBox?.isChecked = value }

    init {
        orientation = VERTICAL
        isFocusable = false
        if (checkBox != null) addView(checkBox) else {
            addView(titleView)
            addView(inputEditText)
        }
        contentDescription?.let { title = it.toString() }
    }

    /** Whether the field takes input (or the box can be toggled). */
    fun setEditable(editable: Boolean) {
        inputEditText?.isEnabled = editable
        checkBox?.isEnabled = editable
    }
}
