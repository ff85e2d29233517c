package tv.vhx.support

import android.content.Context
import android.content.Intent

/** Opens the help centre ([ZendeskActivity]), at an article when [articleId] is given. */
object ZendeskHelper {
    fun openZendeskActivity(context: Context?, articleId: Long? = null) {
        context ?: return
        context.startActivity(Intent(context, ZendeskActivity::class.java).apply {
            articleId?.let { putExtra(ZendeskActivity.ARTICLE_ID, it) }
            if (context !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
