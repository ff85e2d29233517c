package com.valrebex.bigpicturesdk.utils.platform

import android.content.Context
import android.net.ConnectivityManager

import com.valrebex.bigpicturesdk.utils.exception.NoConnectivityException

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response

/** Tells whether the device has a network connection. */
class NetworkHandler(private val context: Context) {
    @Suppress("DEPRECATION")
    val isConnected: Boolean
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo?.isConnected == true
}

/** Fails a request at once with [NoConnectivityException] when the device is offline. */
class ConnectivityInterceptor(private val networkHandler: NetworkHandler) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!networkHandler.isConnected) throw NoConnectivityException()
        return chain.proceed(chain.request())
    }
}

/** Sets the given headers on every request, replacing any of the same name. */
class HttpHeadersInterceptor(private val headers: Headers) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val merged = request.headers().newBuilder()
        headers.names().forEach { merged.removeAll(it) }
        return chain.proceed(request.newBuilder().headers(merged.addAll(headers).build()).build())
    }
}
