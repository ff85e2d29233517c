package tv.vhx.controllers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import java.text.SimpleDateFormat
import java.util.Locale
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.ui.item.ItemContext

/** Sets a reminder of an upcoming item (a live event's start) in the user's calendar app. */
class SetReminderController(private val context: Context) {

    fun forItem(itemContext: ItemContext<*>) {
        val item = itemContext.item
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, item.title)
            .putExtra(CalendarContract.Events.DESCRIPTION, item.description)
        startMillisOf((item as? LiveEvent)?.scheduledAt)?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it) }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            VHXApplication.showToast(R.string.set_reminder_no_calendar_error)
        }
    }

    /** Millis of an ISO-8601 time such as 2026-12-16T20:00:00Z; null if absent or unreadable. */
    private fun startMillisOf(isoTime: String?): Long? = isoTime?.let {
        runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).parse(it)?.time }.getOrNull()
    }
}
