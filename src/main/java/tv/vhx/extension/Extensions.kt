package tv.vhx.extension

import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.Patterns
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException
import tv.vhx.api.response.ErrorResponse

/** Logs [message] (and [throwable]) at debug level, tagged with the caller's class name. */
fun Any.debugLog(message: String, throwable: Throwable? = null) {
    Log.d(javaClass.simpleName.ifEmpty { "VHX" }, message, throwable)
}

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L

fun Float?.orZero(): Float = this ?: 0f

fun Double?.orZero(): Double = this ?: 0.0

fun String.isEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** This text with every occurrence of [part] underlined. */
fun String.underline(part: String): SpannableString = SpannableString(this).apply {
    if (part.isEmpty()) return@apply
    var index = indexOf(part)
    while (index >= 0) {
        setSpan(UnderlineSpan(), index, index + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        index = indexOf(part, index + part.length)
    }
}

/** Adds this disposable to [container], to be disposed with it. */
fun Disposable.addToContainer(container: CompositeDisposable): Disposable = also { container.add(it) }

private val errorGson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

/** The API's error body of this HTTP error, or null when it has none or it is not JSON. */
fun HttpException.errorResponse(): ErrorResponse? = try {
    response()?.errorBody()?.string()?.let { errorGson.fromJson(it, ErrorResponse::class.java) }
} catch (e: Exception) {
    null
}
