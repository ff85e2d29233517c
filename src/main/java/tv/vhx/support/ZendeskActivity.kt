package tv.vhx.support

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.R

/**
 * Stand-in for the Zendesk help centre (no Zendesk SDK here): a plain screen that shows the help
 * article it was asked for by its id ([ARTICLE_ID] extra, a Long; none = the help centre home),
 * saying so at its top.
 */
class ZendeskActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val articleId = intent.extras?.get(ARTICLE_ID) as? Long
        val padding = resources.getDimensionPixelSize(R.dimen.zendesk_padding)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                id = R.id.zendesk_title
                textSize = 20f
                text = if (articleId != null) getString(R.string.zendesk_article_title_text, articleId) else getString(R.string.zendesk_help_centre_title_text)
            })
            addView(TextView(context).apply {
                id = R.id.zendesk_body
                setText(R.string.zendesk_article_body_text)
            })
        })
        title = getString(R.string.zendesk_help_centre_title_text)
    }

    companion object {
        const val ARTICLE_ID = "ZendeskActivity.ARTICLE_ID"
    }
}
