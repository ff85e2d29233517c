/*
 * Builds a comment's detail panel in code: author and text drawn through
 * CommentsPagingAdapter.bindComment, a reply field and a button that posts the reply through
 * CommentsController. The comment and callback are held only in fields set by newInstance, and
 * only the context parent goes into the arguments bundle. A fragment the system re-creates
 * therefore has the default Comment, and onCreate removes it when the id is 0.
 */
package tv.vhx.comment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.VHXApplication
import tv.vhx.controllers.CommentsController
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import tv.vhx.controllers.Comment
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ContextParent
import tv.vhx.R

/**
 * One comment shown over the video's details, with a reply button; replying needs a signed-in user,
 * otherwise [Action.RequestPermission] goes to the action callback.
 */
class CommentDetailFragment : Fragment() {

    /**
     * The only action; it is sent when a tap on reply finds no signed-in user.
     */
    sealed class Action {
        object RequestPermission : Action()
    }

    private var comment: Comment = Comment()
    /**
     * Until newInstance sets it, actions go to a no-op.
     */
    private var actionCallback: (Action) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            LinearLayout(inflater.context).apply {
                orientation = LinearLayout.VERTICAL
                // Clickable, so taps on the panel are consumed instead of reaching the views
                // beneath it.
                isClickable = true
                setBackgroundColor(Color.BLACK)
                setPadding(32, 32, 32, 32)
                val author = TextView(context).also { addView(it) }
                val text = TextView(context).also { addView(it) }
                CommentsPagingAdapter.bindComment(author, text, comment)
                val reply = EditText(context).apply { setHint(R.string.comment_input_hint) }.also { addView(it) }
                addView(Button(context).apply {
                    setText(R.string.comment_reply_button)
                    setOnClickListener {
                        // The sign-in check comes before the text check, so a signed-out user is
                        // asked to sign in even when the field is empty.
                        if (!UserController.isSignedIn) return@setOnClickListener actionCallback(Action.RequestPermission)
                        // Blank or whitespace-only text is dropped without any message.
                        val replyText = reply.text.toString().takeIf { it.isNotBlank() } ?: return@setOnClickListener
                        // A reply is a comment on the same video that names the author.
                        CommentsController(comment.videoId).post("@${comment.userName.orEmpty()} $replyText")
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeBy(onError = { VHXApplication.showToast(it.message.orEmpty()) }) { reply.text = null }
                    }
                })
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system without its comment: nothing to show.
        if (comment.id == 0L) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        fun newInstance(comment: Comment, contextParent: ContextParent?, actionCallback: (Action) -> Unit) =
                CommentDetailFragment().apply {
                    this.comment = comment
                    this.actionCallback = actionCallback
                    // Only the context parent survives re-creation through the arguments; the
                    // comment and callback set just above do not.
                    arguments = Bundle().apply { putParcelable(CONTEXT_PARENT, contextParent) }
                }

        private const val CONTEXT_PARENT = "CommentDetailFragment.contextParent"
    }
}
