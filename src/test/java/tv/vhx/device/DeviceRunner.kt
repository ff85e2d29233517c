// Stand-in for the device: starts the content API stand-in and the app's launcher activity under
// Robolectric (`-Ddevice=tv` with television qualifiers, or `phone`), prints the screen, then plays
// the user with one command a line from standard input (see README, "Start"). Run by ./start.
package tv.vhx.device

import android.app.Activity
import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.pluginapi.config.GlobalConfigProvider
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.junit.runners.model.FrameworkMethod
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.content.ComponentName
import android.content.Intent
import tv.vhx.home.HomeActivity
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.TestApp
import tv.vhx.tv.home.TvHomeActivity

@RunWith(DeviceRunner.Device::class)
class DeviceRunner {

    /** Robolectric as the device: its qualifiers, and the content API stand-in started before the app is created. */
    class Device(testClass: Class<*>) : RobolectricTestRunner(testClass, defaultInjector().bind(GlobalConfigProvider::class.java, GlobalConfigProvider {
        Config.Builder().setQualifiers(if (System.getProperty("device", "tv") == "tv") "w960dp-h540dp-television" else "w411dp-h891dp").build()
    }).build()) {
        override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: java.lang.reflect.Method) {
            sandbox.bootstrappedClass<Any>(TestApp::class.java).run { getMethod("start").invoke(getField("INSTANCE").get(null)) }
            super.beforeTest(sandbox, method, bootstrappedMethod)
        }
    }

    @Test
    fun run() {
        val server = TestApp.server
        val tv = System.getProperty("device", "tv") == "tv"
        // The device starts the player service that the phone launcher binds, and offers a speech recognition service.
        val app = RuntimeEnvironment.getApplication()
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).run { addServiceIfNotPresent(recognizer); addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE)) }
        val service = Robolectric.setupService(VHXPlayerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VHXPlayerService::class.java), service.onBind(Intent()))
        val controller = Robolectric.buildActivity(if (tv) TvHomeActivity::class.java else HomeActivity::class.java).setup()
        var activity: Activity = controller.get()
        waitFor(activity, 1500)
        print(Screen.dump(activity))
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            println("> $line")
            try {
                when (command) {
                    "quit" -> return
                    "click" -> Screen.find(activity, argument)?.let { v -> (v.parent as? android.widget.AdapterView<*>)
                        ?.let { it.performItemClick(v, it.getPositionForView(v), 0L) } ?: v.performClick() } ?: println("no view: $argument")
                    "type" -> Screen.find(activity, argument.substringBefore(' '), forClick = false)?.let(Screen::editText)
                        ?.setText(argument.substringAfter(' ', "")) ?: println("no field: $argument")
                    "key" -> KeyEvent.keyCodeFromString("KEYCODE_$argument").let { code -> Screen.press(activity, code) }
                    "back" -> Screen.shownDialog()?.onBackPressed() ?: activity.onBackPressed()
                    // The user answers yes to the permission question asked (e.g. the microphone's), then says the words.
                    "say" -> {
                        shadowOf(activity).lastRequestedPermission?.takeIf { it.requestedPermissions.any { p -> app.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED } }?.let {
                            shadowOf(app).grantPermissions(*it.requestedPermissions)
                            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
                            waitFor(activity, 800)
                        }
                        ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).triggerOnResults(Bundle().apply {
                            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(argument)) }) } ?: println("not listening")
                    }
                    // What the content API stand-in answered and the analytics it received.
                    "requests" -> { server.requests.forEach(::println); server.analyticsPosts.forEach { println("analytics ${it.first} ${it.second}") } }
                    // Leave the app (home button), come back to it, turn the device.
                    "home" -> controller.pause().stop().also { println("notification: " + shadowOf(service).lastForegroundNotification
                        ?.takeUnless { shadowOf(service).isForegroundStopped }?.extras?.let { "${it.get(Notification.EXTRA_TITLE)} / ${it.get(Notification.EXTRA_TEXT)}" }) }
                    "return" -> controller.restart().resume()
                    "rotate" -> RuntimeEnvironment.setQualifiers(if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "+port" else "+land")
                        .also { controller.configurationChange(activity.resources.configuration) }
                    // Stops the content API's answers (each request fails) or brings them back.
                    "server" -> server.contentDown = argument == "down"
                    "wait" -> waitFor(activity, argument.toLongOrNull() ?: 500)
                    "shot" -> Screen.shot(activity, File(argument))
                    "dump" -> Unit
                    else -> println("commands: click, type, key, back, say, home, return, rotate, server down|up, requests, wait, dump, shot, quit")
                }
            } catch (e: Exception) {
                println("error: $e")
            }
            waitFor(activity, 300)
            activity = controller.get() // a new instance after recreate() (e.g. sign out on TV)
            print(Screen.dump(activity))
        }
    }

    /** Lets the app's background work (HTTP to the stand-in server) and the main looper run for [millis]. */
    private fun waitFor(activity: Activity, millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            // The app's clock moves with the wall clock, so delayed posts (debounces, animations) run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end && !activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the screen shows. */
    object Screen {
        fun dump(activity: Activity): String = StringBuilder("--- screen: ${activity.javaClass.simpleName}\n").apply {
            fun walk(view: View, depth: Int) {
                if (!view.isShown) return
                val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
                val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
                val state = listOfNotNull(
                    "focused".takeIf { view.isFocused }, "selected".takeIf { view.isSelected },
                    "checked".takeIf { (view as? Checkable)?.isChecked == true }, "disabled".takeIf { !view.isEnabled },
                )
                if (id != null || text != null) {
                    append("  ".repeat(depth)).append(view.javaClass.simpleName)
                    id?.let { append(" #").append(it) }
                    text?.let { append(" \"").append(it.replace('\n', ' ')).append('"') }
                    if (state.isNotEmpty()) append(" ").append(state.joinToString(","))
                    append('\n')
                }
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), depth + 1)
            }
            walk(activity.window.decorView, 0)
            dialog()?.let { append("--- dialog\n"); walk(it, 0) }
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                ?.takeIf { it.isNotEmpty() }?.let { append("--- permission question: ${it.joinToString()}\n") }
            ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let { lastToast = it; append("--- toast \"${ShadowToast.getTextOfLatestToast()}\"\n") }
        }.toString()

        private var lastToast: android.widget.Toast? = null

        /** The dialog shown over the activity, if any. */
        fun shownDialog(): android.app.Dialog? = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

        private fun dialog(): View? = shownDialog()?.window?.decorView

        /** The shown view whose id name or text is [key]. */
        fun find(activity: Activity, key: String, forClick: Boolean = true): View? {
            var found: View? = null
            fun walk(view: View) {
                if (found != null || !view.isShown) return
                val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
                if (id == key || (view as? TextView)?.text?.toString() == key) found = if (forClick) clickable(view) else view
                // A FrameLayout's later children lie on top (e.g. a gate over the screen): they are searched first.
                if (view is ViewGroup) for (i in if (view is android.widget.FrameLayout) (view.childCount - 1 downTo 0) else (0 until view.childCount)) walk(view.getChildAt(i))
            }
            dialog()?.let(::walk)
            walk(activity.window.decorView)
            return found
        }

        /** A remote's key: the shown dialog or the activity first, then what the view root does with a D-pad key left over (moves the focus). */
        fun press(activity: Activity, code: Int) {
            val root = activity.window.decorView as ViewGroup
            if (root.isInTouchMode) View::class.java.getMethod("getViewRootImpl").invoke(root).let { viewRoot ->
                viewRoot.javaClass.getDeclaredMethod("ensureTouchModeLocally", Boolean::class.java).apply { isAccessible = true }.invoke(viewRoot, false)
            }
            val target: android.view.Window.Callback = shownDialog() ?: activity // a shown dialog takes the keys first
            val handled = target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            val direction = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code]
            if (handled || direction == null) return
            val focused = root.findFocus() ?: run { root.restoreDefaultFocus(); return }
            val next = focused.focusSearch(direction)
            if (next == null || next == focused || !next.requestFocus(direction)) root.dispatchUnhandledMove(focused, direction)
        }

        /** [view] if it is a text field, else the first text field inside it (e.g. a form row). */
        fun editText(view: View): EditText? = view as? EditText
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

        private fun clickable(view: View): View {
            var v: View? = view
            // A list row (e.g. a dialog's choice) is clicked through its AdapterView.
            while (v != null && !v.isClickable && v.parent !is android.widget.AdapterView<*>) v = v.parent as? View
            return v ?: view
        }

        fun shot(activity: Activity, file: File) {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            // A shown dialog over it, in the middle of the screen (a dialog window's default place).
            dialog()?.let { canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f); it.draw(canvas) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${file.absolutePath}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(DeviceRunner::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
