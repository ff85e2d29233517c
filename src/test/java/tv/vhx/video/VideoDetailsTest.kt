/*
 * Tests the phone video details screen in HomeActivity: playing and pausing, subtitles, skipping
 * through a playlist, live events, gates for locked videos, cast pages, fullscreen on rotation,
 * comments, background audio and downloads. setUp creates VHXPlayerService and registers its
 * binder for bindService before building the activity, so the activity binds to that same
 * instance, whose foreground notification the tests read later. Tests read playback through
 * VHXApplication.player and move time with the main looper's idleFor, so positions and the shown
 * time line follow the test's clock, not real time.
 */
package tv.vhx.video

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.google.gson.Gson
import com.valrebex.player.ott.models.video.OttStream
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.device.DeviceRunner.Screen
import tv.vhx.home.HomeActivity
import tv.vhx.home.clickText
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.download.manager.DLManager
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.preferences.SubtitlesDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VideoDetailsTest {

    /**
     * Kept so that tests can pause, stop, resume and change the configuration of the activity they
     * opened.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    /**
     * A getter, so every use reads the controller's current activity.
     */
    private val activity get() = controller.get()
    private val player get() = VHXApplication.player

    private lateinit var service: VHXPlayerService

    @Before
    fun setUp() {
        TestApp.start()
        // The device starts the service the activity binds.
        service = Robolectric.setupService(VHXPlayerService::class.java)
        val app = RuntimeEnvironment.getApplication()
        // Without this registration, bindService would not connect to this instance, and
        // shadowOf(service) would watch a service that the activity never used.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VHXPlayerService::class.java), service.onBind(Intent()))
        // Built last, after the binding is registered, so the activity's bind connects to the
        // service set up above.
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
    }

    /**
     * By default the video is opened as part of season 1101. open returns only once the player is
     * playing that video, and the fragment is then found by its tag.
     */
    private fun open(videoId: Long, parent: ContextParent? = ContextParent.Collection.Season(1101)): VideoDetailsFragment {
        activity.navigateTo(NavigationTarget.Video(videoId, parent))
        assertTrue(TestApp.waitUntil { player.playbackInfo?.videoId == videoId && player.isPlaying })
        return activity.supportFragmentManager.findFragmentByTag(VideoDetailsFragment.TAG) as VideoDetailsFragment
    }

    /**
     * Idles the main looper for the given number of seconds, which plays that much video on the
     * test clock.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Clicks without waiting, so callers wait on their own.
     */
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun shownTime() = activity.findViewById<TextView>(R.id.player_time).text.toString()

    /** The player line's text for [millis] into Departure (40:00). */
    private fun time(millis: Long) = "%d:%02d / 40:00".format(millis / 60000, millis / 1000 % 60)

    @Test
    fun openingAnEpisodePlaysItAndPauseStopsThePosition() {
        open(3101)
        // Robolectric runs its clock 15 ms a frame, so the screen's first frames have played some of the video
        // by now, more or less by the order the server's answers came in: count from where it stands.
        val opened = player.currentTimecode
        advance(5)
        assertTrue("Departure" in TestApp.texts(activity))
        // The line follows the position, a refresh (500 ms and a frame) behind at most.
        assertTrue(shownTime() in setOf(time(player.currentTimecode), time(player.currentTimecode - 600)))
        click(R.id.player_play_pause)
        val paused = player.currentTimecode
        // Five seconds have passed, so at the pause the position must be at least 5000 ms past
        // where it stood when the video opened.
        assertTrue(paused >= opened + 5000)
        advance(5)
        // After five more seconds paused, the line still shows the paused position; for example,
        // 65,000 ms reads "1:05 / 40:00".
        assertEquals(time(paused), shownTime())
        assertFalse(player.isPlaying)
    }

    @Test
    fun choosingASubtitleSelectsItOnThePlayer() {
        val fragment = open(3101)
        /** Opens the subtitles dialog; its texts, and the dialog. */
        fun openDialog(): Pair<List<TextView>, DialogFragment> {
            click(R.id.player_subtitles)
            // Gives the dialog a second to show before it is looked up by tag in the fragment's
            // child manager.
            TestApp.waitUntil(1000)
            val dialog = fragment.childFragmentManager.findFragmentByTag(SubtitlesDialog.TAG) as DialogFragment
            val texts = mutableListOf<TextView>()
            // Collects every TextView under the dialog's decor view, depth first, including its
            // CheckedTextView rows.
            fun walk(v: View) { if (v is TextView) texts += v; if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
            walk(dialog.requireDialog().window!!.decorView)
            return texts to dialog
        }
        val (texts, dialog) = openDialog()
        texts.first { it.text == "Français" }.performClick()
        // Clicking the row selects the text track by its id.
        assertEquals("fr", player.selectedTextTrackId)
        // Shown again, the dialog checks the selected track's row: one row a label (two tracks are "English").
        dialog.dismissNow()
        val shownAgain = openDialog().first
        // Only checked CheckedTextView rows count, and exactly one must be checked: the one
        // labelled "Français".
        assertEquals(listOf("Français"), shownAgain.filterIsInstance<android.widget.CheckedTextView>().filter { it.isChecked }.map { it.text.toString() })
    }

    @Test
    fun nextPlaysTheFollowingEpisodeOfThePlaylist() {
        open(3101)
        // Lets the first episode's screen settle before skipping.
        TestApp.waitUntil(1000)
        click(R.id.player_skip_next)
        // Skipping next from 3101 starts 3102, and its title "Crossing" appears.
        assertTrue(TestApp.waitUntil { player.playbackInfo?.videoId == 3102L && player.isPlaying })
        assertTrue(TestApp.waitUntil { "Crossing" in TestApp.texts(activity) })
        // Back goes to the episode watched before.
        activity.onBackPressed()
        assertTrue(TestApp.waitUntil { player.playbackInfo?.videoId == 3101L && "Departure" in TestApp.texts(activity) })
        // The close button pops the screen by its back-stack name, and its video stops.
        click(R.id.video_close_button)
        // Closing leaves no fragment with the details tag and stops playback.
        assertTrue(TestApp.waitUntil { activity.supportFragmentManager.findFragmentByTag(VideoDetailsFragment.TAG) == null && !player.isPlaying })
    }

    @Test
    fun aLiveEventPlaysItsLiveVideo() {
        activity.navigateTo(NavigationTarget.LiveEvent(4001))
        // Live event 4001 plays its video 3401 and is marked LIVE.
        assertTrue(TestApp.waitUntil { player.playbackInfo?.videoId == 3401L && player.isPlaying })
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("Concert Live", "LIVE")) })
        // One not started yet says so and does not play.
        activity.navigateTo(NavigationTarget.LiveEvent(4002))
        val notStarted = activity.getString(R.string.tv_playback_live_not_started_text)
        assertTrue(TestApp.waitUntil { "Harbour Talk" in TestApp.texts(activity) && notStarted in TestApp.texts(activity) })
        // Event 4002 shows its not-started text and leaves the player stopped.
        assertFalse(player.isPlaying)
    }

    @Test
    fun aVideoNotBoughtOpensTheGateAndAnUnknownOneCloses() {
        UserController.signOut()
        activity.navigateTo(NavigationTarget.Video(3301))
        assertTrue(TestApp.waitUntil { "Northern Lights" in TestApp.texts(activity) })
        // Signed out, the locked video's details load but nothing plays.
        assertFalse(player.isPlaying)
        click(R.id.player_play_pause)
        // Pressing play opens a GateFragment in gate_container instead of playing.
        assertTrue(TestApp.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.gate_container) is GateFragment })
        assertFalse(player.isPlaying)
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, clearing both the gate and
        // the details before the next navigation.
        activity.supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        activity.navigateTo(NavigationTarget.Video(9999))
        assertTrue(TestApp.waitUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(activity.getString(R.string.video_player_playback_generic_message_error), ShadowToast.getTextOfLatestToast())
        // For the unknown video 9999, the generic playback error toast shows and the details
        // screen is removed.
        assertTrue(TestApp.waitUntil { activity.supportFragmentManager.findFragmentByTag(VideoDetailsFragment.TAG) == null })
    }

    @Test
    fun skippingOntoALockedVideoStopsThePlayingOneAndPlayOpensTheGate() {
        UserController.signOut()
        // Signed out, video 3002 from category 101 plays, and the next video in that category is
        // locked.
        val fragment = open(3002, ContextParent.Collection.Category(101))
        TestApp.waitUntil(1000)
        click(R.id.player_skip_next)
        assertTrue(TestApp.waitUntil { fragment.model.videoContext.value?.item?.id == 3003L })
        // The model has moved on to 3003 while the player is stopped; 3002 is not left playing.
        assertFalse(player.isPlaying)
        click(R.id.player_play_pause)
        assertTrue(TestApp.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.gate_container) is GateFragment })
    }

    @Test
    fun aCastMemberOfTheVideoListsTheirVideosUnderTheMiniPlayer() {
        val fragment = open(3101)
        clickText("Ada Lane") { activity.window.decorView }
        TestApp.settle()
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("Ada Lane", "Northern Lights")) })
        // The cast member's page opens over the player, which is left collapsed as a mini player.
        assertTrue(fragment.constraints.isCollapsed)
    }

    @Test
    fun aSignedInUsersBuyOfAVideoSoldByAProductGoesStraightToBuyingItsSku() {
        // Signed in before navigating, so Buy does not need to ask for sign-in.
        UserController.signIn("robin@example.com", "secret123").blockingGet()
        activity.navigateTo(NavigationTarget.Video(3003))
        assertTrue(TestApp.waitUntil { Screen.find(activity, "Buy") != null })
        Screen.find(activity, "Buy")!!.performClick()
        // The store stand-in answers unpaid: the purchase step's error screen, no sign-in asked.
        assertTrue(TestApp.waitUntil { advance(1); activity.findViewById<View?>(R.id.new_account_retry_button)?.isShown == true })
        val gate = activity.supportFragmentManager.findFragmentById(R.id.gate_container) as GateFragment
        // The gate was opened with the product that sells 3003, together with its sku.
        assertEquals(GateFragment.BuyInfo(5001, "northern_lights_rent"), gate.buyInfo)
    }

    @Test
    fun turningToLandscapeEntersFullscreen() {
        val fragment = open(3101)
        // "+land" changes only the orientation qualifier, and configurationChange hands the new
        // configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(activity.resources.configuration)
        TestApp.waitUntil(1000)
        // Landscape puts both the screen's view state and the player into fullscreen and hides the
        // video info.
        assertTrue(fragment.model.playerViewState.value.isFullscreen)
        assertTrue(player.isFullscreen)
        assertFalse(activity.findViewById<View>(R.id.video_info_container).isShown)
        // Turning back to portrait leaves fullscreen and shows the info again.
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange(activity.resources.configuration)
        TestApp.waitUntil(1000)
        assertFalse(player.isFullscreen)
        assertTrue(activity.findViewById<View>(R.id.video_info_container).isShown)
    }

    @Test
    fun theCommentsTabListsTheServersCommentsForTheVideo() {
        open(3101)
        TestApp.waitUntil(1000)
        val tabs = activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout)
        // Tab 1 holds the comments and tab 0 the details.
        tabs.getTabAt(1)!!.select()
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("Great start!", "Loved the music.")) })
        // Skipping on from an open comment closes it and keeps the pages: the next video's details show.
        clickText("Great start!") { activity.findViewById(R.id.view_pager) }
        // "Reply" appears once a comment is open.
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).contains("Reply") })
        click(R.id.player_skip_next)
        assertTrue(TestApp.waitUntil { player.playbackInfo?.videoId == 3102L })
        tabs.getTabAt(0)!!.select()
        // After the skip, the details show the next episode and the open comment is gone.
        assertTrue(TestApp.waitUntil { "Crossing" in TestApp.texts(activity) && "Reply" !in TestApp.texts(activity) })
    }

    @Test
    fun leavingWithBackgroundAudioOnShowsTheNotificationElsePauses() {
        // Set before the video opens; the test turns it off again later in the same run.
        VHXApplication.preferences.backgroundAudio = true
        open(3101)
        controller.pause().stop()
        // Stopping with background audio on leaves playback running and puts the service in the
        // foreground, with a notification titled after the video.
        assertEquals("Departure", shadowOf(service).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE))
        assertTrue(player.isPlaying)
        controller.start().resume()
        // Coming back to the screen ends the service's foreground state.
        assertTrue(shadowOf(service).isForegroundStopped)
        VHXApplication.preferences.backgroundAudio = false
        controller.pause().stop()
        // With background audio off, stopping pauses playback and the service stays out of the
        // foreground.
        assertFalse(player.isPlaying)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun aDownloadKeepsTheStreamTheDeliveryDataMakesRight() {
        fun download(videoId: Long): OttStream {
            // The helper waits for the video's download file to appear, then parses its text as
            // JSON into an OttStream.
            DLManager.reDownload(videoId)
            assertTrue(TestApp.waitUntil { DLManager.file(videoId).exists() })
            return Gson().fromJson(DLManager.file(videoId).readText(), OttStream::class.java)
        }
        // Video 3301's stream is kept with DRM and an offline license.
        assertTrue(download(3301).run { drm && offlineLicense })
        // Video 3002's stream is kept with the method "dash".
        assertEquals("dash", download(3002).method)
        DLManager.stop(3002)
        // Stopping a download deletes its file.
        assertFalse(DLManager.file(3002).exists())
    }
}
