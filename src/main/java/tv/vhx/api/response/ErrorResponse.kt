package tv.vhx.api.response

import com.google.gson.annotations.SerializedName

/** The body of an API error: [code] (e.g. 5100: concurrent viewing limit) with its [details]. */
data class ErrorResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("message") val message: String? = null,
    @SerializedName("details") val details: Details? = null,
) {
    /** [limit]: the number of devices allowed to play at once. */
    data class Details(@SerializedName("limit") val limit: Int? = null)
}
