package tv.vhx.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {

    /** Shows a short toast; does nothing without a context. */
    fun showToast(context: Context?, @StringRes message: Int) {
        context ?: return
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
