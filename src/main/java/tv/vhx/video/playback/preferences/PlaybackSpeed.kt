package tv.vhx.video.playback.preferences

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import tv.vhx.R

/** The playback speeds offered to the user, slowest first. */
enum class PlaybackSpeed(val value: Float, @StringRes val nameRes: Int, @DrawableRes val drawableRes: Int) {
    X0_5(0.5f, R.string.playback_speed_0_5x, R.drawable.tv_playback_speed_icon),
    X0_75(0.75f, R.string.playback_speed_0_75x, R.drawable.tv_playback_speed_icon),
    X1(1f, R.string.playback_speed_1x, R.drawable.tv_playback_speed_icon),
    X1_25(1.25f, R.string.playback_speed_1_25x, R.drawable.tv_playback_speed_icon),
    X1_5(1.5f, R.string.playback_speed_1_5x, R.drawable.tv_playback_speed_icon),
    X2(2f, R.string.playback_speed_2x, R.drawable.tv_playback_speed_icon);

    companion object {
        /** Index of the speed equal to [value], or of [X1] when none is. */
        fun indexOf(value: Float): Int = values().indexOfFirst { it.value == value }.takeIf { it >= 0 } ?: X1.ordinal
    }
}
