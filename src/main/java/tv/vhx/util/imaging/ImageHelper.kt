package tv.vhx.util.imaging

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.vhx.R

/**
 * Loads images from URLs into ImageViews: fetched and decoded off the main thread, then set if
 * the view still asks for the same URL. A blank URL or a failed load clears the image.
 */
object ImageHelper {

    private val client = OkHttpClient()
    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun load(imageView: ImageView, imageUrlString: String?) {
        imageView.setTag(R.id.core_image_url, imageUrlString)
        if (imageUrlString.isNullOrBlank()) {
            imageView.setImageDrawable(null)
            return
        }
        executor.execute {
            val bitmap = try {
                client.newCall(Request.Builder().url(imageUrlString).build()).execute().use { response ->
                    response.body()?.takeIf { response.isSuccessful }?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            } catch (e: Exception) {
                null
            }
            mainHandler.post {
                if (imageView.getTag(R.id.core_image_url) == imageUrlString) imageView.setImageBitmap(bitmap)
            }
        }
    }
}

/** Loads the image at [url] into this view (see [ImageHelper]). */
fun ImageView.loadImage(url: String?) = ImageHelper.load(this, url)
