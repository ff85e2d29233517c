package tv.vhx.comment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import tv.vhx.R
import tv.vhx.controllers.Comment
import tv.vhx.controllers.UserController

/**
 * The options of a comment (report, block its author, delete one's own) as a bottom sheet shown in
 * [fragmentManager]; the picked one goes to the listener set with [setItemSelectedListener].
 */
class CommentOptionsBottomSheetDialog(
        private val comment: Comment,
        private val fragmentManager: FragmentManager?,
) : BottomSheetDialogFragment() {

    /** For the system re-creating the sheet: without its comment it closes at once. */
    constructor() : this(Comment(), null)

    enum class Option(@StringRes val titleRes: Int) {
        REPORT(R.string.comment_option_report),
        BLOCK_USER(R.string.comment_option_block_user),
        DELETE(R.string.comment_option_delete),
    }

    data class Selection(val option: Option, val comment: Comment)

    private var itemSelectedListener: (Selection) -> Unit = {}

    fun setItemSelectedListener(listener: (Selection) -> Unit) {
        itemSelectedListener = listener
    }

    fun show() {
        fragmentManager?.let { show(it, TAG) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            LinearLayout(inflater.context).apply {
                orientation = LinearLayout.VERTICAL
                val own = UserController.user?.id?.let { it == comment.userId } == true
                // One's own comment can be deleted; others' can be reported or their author blocked.
                (if (own) listOf(Option.DELETE) else listOf(Option.REPORT, Option.BLOCK_USER))
                        .forEach { option ->
                            addView(TextView(context).apply {
                                setText(option.titleRes)
                                setPadding(48, 36, 48, 36)
                                setOnClickListener {
                                    itemSelectedListener(Selection(option, comment))
                                    dismiss()
                                }
                            })
                        }
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (comment.id == 0L) dismissAllowingStateLoss()
    }

    private companion object {
        const val TAG = "tv.vhx.comment.CommentOptionsBottomSheetDialog"
    }
}
