package tv.vhx.util.download

import android.app.PendingIntent
import android.os.Build

/** These PendingIntent flags plus FLAG_IMMUTABLE where the platform has it (API 23+). */
fun Int.orImmutableFlag(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) this or PendingIntent.FLAG_IMMUTABLE else this
