package tv.vhx.api.models.video

/** A choice of video quality: the player keeps to [maxVideoHeight] and [maxBitrate] (null: no cap). */
enum class StreamQuality(val maxVideoHeight: Int?, val maxBitrate: Int?) {
    AUTO(null, null),
    HD_1080(1080, 8_000_000),
    HD_720(720, 4_000_000),
    SD_480(480, 1_500_000),
    LOW_360(360, 800_000),
}
