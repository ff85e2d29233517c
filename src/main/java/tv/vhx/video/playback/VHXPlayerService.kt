/*
 * Keeps video playback going as an Android service that clients bind to, with media-session,
 * Bluetooth-disconnect and audio-focus hooks set up in onCreate and released in onDestroy. While
 * casting, castPlaylist drives what plays next: when a cast video finishes, the cast listener
 * finds it in the list and fetchVideo loads either the same video again or the next one, keeping
 * its context extras. startForeground posts the playback notification and attaches
 * backgroundPlaybackListener, which leaves the foreground on a player error and re-enters it on
 * start only if the service is already in the foreground. Reason turns HTTP failures into typed
 * playback errors.
 */
package tv.vhx.video.playback

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.valrebex.player.chromecast.SimpleCastManagerListener
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.ott.api.FetchListener
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.OttVideo

import retrofit2.HttpException

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.response.ErrorResponse
import tv.vhx.extension.errorResponse
import tv.vhx.home.HomeActivity
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.orImmutableFlag

class VHXPlayerService : Service() {

    /**
     * Hands bound clients the service object itself, so they can call startForeground,
     * stopForeground and the Bluetooth handler methods directly.
     */
    class VHXPlayerBinder(val service: VHXPlayerService) : Binder()

    companion object {
        /**
         * Because the ID is fixed, each startForeground call replaces the same notification rather
         * than adding another.
         */
        private const val NOTIFICATION_ID = 187236
        private const val NOTIFICATION_CHANNEL_ID = "VHXPlayerService"
    }

    private val vhxPlayerBinder = VHXPlayerBinder(this)

    /**
     * Session start, end, start failure and load failure all empty castPlaylist, so a list from an
     * earlier session is never followed.
     */
    private val castManagerListener = object : SimpleCastManagerListener {
        override fun onSessionStarted() {
            castPlaylist.clear()
        }

        override fun onSessionEnded() {
            castPlaylist.clear()
        }

        override fun onSessionStartFailed() {
            castPlaylist.clear()
        }

        override fun onVideoLoadingFailed() {
            castPlaylist.clear()
        }

        override fun onVideoPlaybackFinished() {
            // If the cast video is not in castPlaylist, indexOfFirst returns -1, so the
            // continuous-playback lookup below reads index 0.
            val currentIndex = castPlaylist.indexOfFirst { video ->
                val playbackInfo = VHXApplication.castManager?.playbackInfo
                video.id == playbackInfo?.videoId
            }

            when {
                VHXApplication.preferences.loopVideos -> {
                    VHXApplication.castManager?.playbackInfo?.let { fetchVideo(it.videoId) }
                }
                VHXApplication.preferences.continuousPlayback -> {
                    val nextVideoId = castPlaylist.getOrNull(currentIndex + 1)?.id ?: return
                    fetchVideo(nextVideoId)
                }
            }
        }
    }

    /**
     * Fetches the video asynchronously and casts it. On failure castPlaylist is cleared, so later
     * finishes do not advance through a list that could not be loaded.
     */
    private fun fetchVideo(videoId: Long) {
        OttClient.instance.getOttVideo(videoId, object : FetchListener<OttVideo> {
            override fun onSuccess(item: OttVideo) {
                val castManager = VHXApplication.castManager ?: return
                val playbackInfoBuilder = item.playbackInfoBuilder
                val playbackInfo = castManager.playbackInfo

                if (playbackInfo != null) {
                    // The casts give null when an extra is missing or has another type. The new
                    // video gets the context extras only when both are present, so a partial
                    // context is never copied.
                    val currentVideoContextId: Long? = playbackInfo.extras["context_id_extra"] as? Long
                    val currentVideoContextType: String? = playbackInfo.extras["context_type_extra"] as? String

                    if (currentVideoContextId != null && currentVideoContextType != null) {
                        val newExtras = mapOf(
                            "context_id_extra" to currentVideoContextId,
                            "context_type_extra" to currentVideoContextType
                        )
                        playbackInfoBuilder.setExtras(newExtras)
                    }
                }
                castManager.loadVideo(playbackInfoBuilder.build())
            }
            override fun onFailure(throwable: Throwable) {
                castPlaylist.clear()
            }
        })
    }

    private val bluetoothController = BluetoothController()

    private val bluetoothReceiver = BluetoothReceiver()

    private val backgroundPlaybackListener = object : SimpleVimeoVideoPlayerListener {
        override fun onVideoPlayerError(exception: Exception) {
            stopForeground()
        }

        override fun onVideoPlayerStarted() {
            when {
                // From Android Q, foregroundServiceType is NONE unless the service is currently in
                // the foreground. Older versions fall back to scanning the running services.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    foregroundServiceType != ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE -> startForeground()
                else -> {
                    // Only go to the foreground when this service is already running as a foreground service.
                    val activityManager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
                    // Returns false when the ActivityManager is unavailable, so the service stays
                    // in the background.
                    val runningService = activityManager?.getRunningServices(Integer.MAX_VALUE)
                        ?.any { it.service.className == VHXPlayerService::class.java.name && it.foreground }
                        ?: false
                    if (runningService) startForeground()
                }
            }
        }
    }

    /**
     * Wraps the app-wide player for media-button control. It is registered with the Bluetooth
     * controller in onCreate and unregistered in onDestroy.
     */
    private val playerMediaSessionHandler = PlayerMediaSessionHandler(
        PlayerControlInterface.Factory.from(
            VHXApplication.player
        )
    )

    /**
     * Filled by callers, and its order defines the next video in continuous playback. Cast-session
     * events and failed fetches clear it.
     */
    val castPlaylist: MutableList<OttVideo> = mutableListOf()

    /**
     * Only reached on API 26+, where NotificationChannel exists. Creating a channel with an ID
     * that already exists does not make a duplicate, so calling this on every startForeground is
     * harmless.
     */
    private fun getNotificationBuilder(): NotificationCompat.Builder {
        // Create notification channel (API 26+)
        val notificationChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            Branded.appNameShort,
            NotificationManager.IMPORTANCE_LOW
        )
        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.createNotificationChannel(notificationChannel)
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
    }

    override fun onBind(intent: Intent): IBinder {
        return vhxPlayerBinder
    }

    override fun onCreate() {
        super.onCreate()
        // The listener is added before onResume so it receives session callbacks from the moment
        // the cast manager resumes.
        VHXApplication.castManager?.apply {
            addCastManagerListener(castManagerListener)
            onResume()
        }
        bluetoothController.initiateMediaSession(baseContext)
        bluetoothController.registerMediaSessionCallback(playerMediaSessionHandler)
        // Registered for ACL disconnects; onDestroy must unregister it, or the service would leak
        // a receiver.
        registerReceiver(bluetoothReceiver, IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        AudioFocusHandler.requestAudioFocus()
    }

    override fun onDestroy() {
        // Undoes onCreate's cast setup in reverse order: pause first, then detach the listener.
        VHXApplication.castManager?.apply {
            onPause()
            castManagerListener.let(::removeCastManagerListener)
        }
        // Also removed here because startForeground may have added it without a matching
        // stopForeground.
        backgroundPlaybackListener.let(VHXApplication.player::removeVideoPlayerListener)
        bluetoothController.unregisterMediaSessionCallback(playerMediaSessionHandler)
        bluetoothController.releaseMediaSession()
        unregisterReceiver(bluetoothReceiver)
        super.onDestroy()
    }

    fun startForeground() {
        // Builders without a channel are only used below API 26.
        val notificationBuilder = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> getNotificationBuilder()
            else -> NotificationCompat.Builder(this)
        }

        val returnActivityIntentClass = when (Device.type) {
            Device.Type.TABLET -> HomeTabletActivity::class.java
            else -> HomeActivity::class.java
        }

        val returnActivityIntent = Intent(this, returnActivityIntentClass)

        // Request code 0 with the same intent target means repeated calls reuse one PendingIntent
        // and update it in place.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            returnActivityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT.orImmutableFlag()
        )

        val notification = notificationBuilder
            .setSmallIcon(R.drawable.ic_play)
            .setContentTitle(VHXApplication.player.playbackInfo?.videoTitle)
            .setContentIntent(pendingIntent)
            .setContentText(getString(R.string.video_player_background_playback_notification_title_text))
            .setDefaults(0)
            .setSound(null)
            .build()

        when {
            // From Q the media-playback type is declared, and that is the value later read back
            // through foregroundServiceType.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
            else -> startForeground(NOTIFICATION_ID, notification)
        }

        // Once in the foreground, player errors call stopForeground, and later starts bring the
        // notification back.
        VHXApplication.player.addVideoPlayerListener(backgroundPlaybackListener)
    }

    fun stopForeground() {
        // Passing true also removes the notification. The service keeps running while it is bound.
        stopForeground(true)
        VHXApplication.player.removeVideoPlayerListener(backgroundPlaybackListener)
    }

    fun registerBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) = bluetoothController.registerMediaSessionCallback(handler)

    fun unregisterBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) = bluetoothController.unregisterMediaSessionCallback(handler)

    /**
     * The private constructor allows only the nested subclasses. Unauthorized and
     * ConcurrentLimitExceeded create a new instance each time, and the others are shared
     * singletons.
     */
    abstract class Reason private constructor(throwableMessage: String? = null) : Throwable(throwableMessage) {

        object OfflinePlaybackUnavailable : Reason("Offline playback not available for this video")
        object FileNotFound : Reason("File not found")
        object VideoNotFound : Reason("Server response: Not Found")
        class Unauthorized : Reason("Server response: Unauthorized")
        object UnsupportedDrmLicense : Reason("Invalid DRM license")
        object Unknown : Reason("Unknown")

        class ConcurrentLimitExceeded(val errorResponse: ErrorResponse) : Reason("Concurrent viewing limit exceeded")

        companion object {
            /**
             * A 403 whose error body has code 5100 logs an analytics event and returns
             * ConcurrentLimitExceeded. Any other 403 body gives Unauthorized, and a 403 with no
             * readable body gives null. A 404 gives VideoNotFound, and any other code, such as
             * 500, gives null.
             */
            fun fromHttpExceptionOrNull(httpException: HttpException): Reason? =
                when (httpException.code()) {
                    403 -> httpException.errorResponse()?.let { errorResponse ->
                        when (errorResponse.code) {
                            5100 -> {
                                AnalyticsClient.sendEvent(BigPictureEvent.ViewingLimitOccurred)
                                ConcurrentLimitExceeded(errorResponse)
                            }
                            else -> Unauthorized()
                        }
                    }
                    404 -> VideoNotFound
                    else -> null
                }
        }
    }
}
