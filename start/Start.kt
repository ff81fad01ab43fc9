/*
 * The start: runs the app as a user runs it, with Robolectric as its Android host. It starts the stand-ins
 * from stubs/ in-process, points the endpoint settings (system properties hdsky.endpoint.*) at them,
 * launches the activity that the manifest names (phone: MAIN/LAUNCHER, tv: MAIN/LEANBACK_LAUNCHER, or an
 * activity's class name) and then plays the host's part only: it passes on what the user types (taps,
 * text, keys, waiting) and after each step writes what the screen shows under target/start/: a PNG of
 * each window (a dialog or popup is a window of its own) and the texts on it, from the Compose semantics
 * tree and the views. See README.md, "Start".
 *
 * Commands, one a line (from -Dstart.input=<file>, else stdin):
 *   click <text>            tap the control with that text or description (exact, else the first that contains it);
 *                           a control with none is listed as "after <the text before it>"
 *   type <field> <text>     set a text field's text; <field> is its label or its index [field N]; quote a label with spaces
 *   key <name>              press a key: BACK, MENU, DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, ENTER ...;
 *                           HOME leaves the app as the system does (the activity hears the user leave and may ask
 *                           for its picture-in-picture window)
 *   wait <ms>               let that much time pass
 *   visit <url>             open a link on another device (the stand-ins' confirmation links), printing the reply
 *   shot                    write the screen again
 * The host's own surfaces are listed after the windows: the picture-in-picture window's actions ("pip: <title>")
 * and the app's notifications with their actions ("notification: <title>"); click takes those labels too.
 *   quit
 */
package start

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.opengl.GLSurfaceView
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import de.brasatra.hdsky.data.EmbyApi
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import stubs.discindex.DiscIndexServerStub
import stubs.dlna.DlnaRendererStub
import stubs.emby.EmbyStandIn
import stubs.emby.TLS_PASSWORD
import stubs.portal.PortalStub
import stubs.portal.keepExternalServer
import stubs.site.SiteStub
import stubs.update.UpdateServerStub

/** The host's picture-in-picture: keeps the window's state and the params that the activity hands the system. */
@Implements(Activity::class)
class HostActivityShadow : ShadowActivity() {
    var pictureInPicture: PictureInPictureParams? = null

    @Implementation
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        pictureInPicture = params
        return true
    }

    @Implementation
    override fun isInPictureInPictureMode(): Boolean = pictureInPicture != null

    @Implementation
    protected fun setPictureInPictureParams(params: PictureInPictureParams) {
        if (pictureInPicture != null) pictureInPicture = params
    }
}

/**
 * The host's display: a SurfaceView gets its surface once it is in a window, as a device's compositor gives it one.
 * A GLSurfaceView draws with GL, which the host has not, so it is never told of a surface.
 */
@Implements(SurfaceView::class)
open class HostSurfaceViewShadow : ShadowSurfaceView() {
    private val display = object : ShadowSurfaceView.FakeSurfaceHolder() {
        private val given by lazy { Surface(SurfaceTexture(false)) }
        override fun getSurface(): Surface = given
        override fun getSurfaceFrame() = Rect(0, 0, 1920, 1080)
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = display

    @Implementation
    override fun onAttachedToWindow() {
        if (realView is GLSurfaceView) return
        display.callbacks.toList().forEach { it.surfaceCreated(display) }
        display.emitSurfaceChanged(PixelFormat.RGBA_8888, 1920, 1080)
    }
}

@Implements(GLSurfaceView::class)
class HostGLSurfaceViewShadow : HostSurfaceViewShadow()

/**
 * -Dstart.decoder=refuses: the device has an H.264 hardware decoder that refuses the stream when it is configured, as a
 * device's decoder does with a stream beyond it.
 */
fun refusingHardwareDecoder() {
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
        .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51 }))
        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        .build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder").setIsEncoder(false)
        .setIsHardwareAccelerated(true).setCapabilities(caps).build())
    ShadowMediaCodec.addDecoder("host.avc.decoder", ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16, object : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) = Unit
        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) =
            throw IllegalStateException("the hardware decoder refuses ${format.getString(MediaFormat.KEY_MIME)}")
    }))
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HostActivityShadow::class, HostSurfaceViewShadow::class, HostGLSurfaceViewShadow::class])
class Start {
    private val out = File("target/start")
    private var step = 0
    private lateinit var controller: ActivityController<out Activity>

    @Test
    fun run() {
        out.deleteRecursively()
        out.mkdirs()
        // The stand-ins, each with the setting that points the app at it.
        val portal = PortalStub().start()
        System.setProperty("hdsky.endpoint.portal", portal.url)
        val updates = UpdateServerStub().start()
        System.setProperty("hdsky.endpoint.update-manifest", updates.manifestUrl)
        val site = SiteStub().start()
        System.setProperty("hdsky.endpoint.site", site.baseUrl)
        val emby = EmbyStandIn().start()
        // The disc-index stand-in checks the media server's tokens and indexes its sample disc image.
        val discIndex = DiscIndexServerStub(emby::tokensOf, { _, _ -> File("stubs/discindex/sample-disc.iso") }).start()
        System.setProperty("hdsky.endpoint.disc-index", discIndex.origin)
        // A second media server over HTTPS (the JVM trusts its certificate), kept in each portal user's vault as
        // another client of the account would keep it: the TV's Watch page shows its shelves beside the first (E17).
        val second = EmbyStandIn().startTls("emby.media-one.example")
        System.setProperty("javax.net.ssl.trustStore", second.trustStore!!.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD)
        HttpsURLConnection.setDefaultSSLSocketFactory(second.trustingSocketFactory())
        val kept = runBlocking { EmbyApi(OkHttpClient()).authenticate(second.baseUrl("emby.media-one.example"), "alice", "wonderland") }
        portal.users.keys.forEach { portal.keepExternalServer(it, "二号服务器", kept.serverUrl, kept.userId, kept.accessToken) }
        val renderer = runCatching { DlnaRendererStub().start() }.onFailure { println("DLNA renderer stand-in not started: ${it.message}") }.getOrNull()
        println("stand-ins: portal ${portal.url}, site ${site.baseUrl}, updates ${updates.baseUrl}, media server ${emby.baseUrl("emby.media-one.example")}, disc index ${discIndex.origin}, DLNA renderer ${renderer?.location ?: "-"}")

        val which = System.getProperty("start.activity", "phone").ifBlank { "phone" }
        val tv = which == "tv"
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers").orEmpty().ifBlank { if (tv) "w960dp-h540dp-land-television-xhdpi" else "w411dp-h891dp-xhdpi" })
        val app = RuntimeEnvironment.getApplication()
        // The device's free space, which Robolectric reports as none (the TV catalogue's directory checks it): 4 GiB.
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 20, 1 shl 20)
        if (System.getProperty("start.decoder") == "refuses") refusingHardwareDecoder()
        // A subtitle file that the user keeps in Download (the player's 加载外部字幕 lists it).
        File("stubs/emby/subtitles/star-voyage.eng.srt").copyTo(
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }, "star-voyage.eng.srt"), true)
        val intent = Intent(Intent.ACTION_MAIN)
        if (which == "phone" || tv) {
            intent.addCategory(if (tv) Intent.CATEGORY_LEANBACK_LAUNCHER else Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val found = app.packageManager.queryIntentActivities(intent, 0).firstOrNull()?.activityInfo
                ?: error("the manifest names no activity for $intent")
            intent.setClassName(found.packageName, found.name)
        } else {
            intent.setClassName(app.packageName, which)
        }
        @Suppress("UNCHECKED_CAST")
        val type = runCatching { Class.forName(intent.component!!.className) }
            .getOrElse { error("${intent.component!!.className} is not in the build (see build-left-out.txt)") } as Class<out Activity>
        println("start: ${type.name} (portal stand-in at ${portal.url}, media server at ${emby.baseUrl()})")
        // Frames come at the display's pace as the clock moves, rather than each at once (a player's running frames
        // would otherwise keep the main looper from ever getting idle).
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(type, intent).setup()
        settle(1_000)
        show("start")

        val input = System.getProperty("start.input").orEmpty().ifBlank { null }?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            if (input !== System.`in`) println(line)
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "click" -> click(rest)
                    "type" -> type(rest)
                    "key" -> key(rest)
                    "wait" -> settle(rest.toLong())
                    "visit" -> visit(rest)
                    "shot" -> Unit
                    "quit" -> break
                    else -> { println("unknown command: $command"); continue }
                }
            } catch (error: Exception) {
                println("$command failed: ${error.message}")
            }
            settle(1_000)
            show(command)
        }
        portal.close()
        emby.stop()
        second.stop()
        discIndex.close()
        renderer?.close()
    }

    private fun visit(url: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        val body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)?.readBytes()?.decodeToString()
        println("${connection.responseCode} ${body.orEmpty()}")
    }

    /** Lets time pass on the main looper's clock while the app's background work runs in real time. */
    private fun settle(ms: Long) {
        // The main looper's clock keeps pace with the wall clock, which the app's coroutine delays follow.
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (last < end) {
            Thread.sleep(20)
            val now = minOf(System.currentTimeMillis(), end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
        while (true) {
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            println("the app opened: ${started.action ?: ""} ${started.dataString ?: started.component?.className ?: ""}")
        }
    }

    /** The windows from bottom to top: the activity's, then dialogs and popups. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(instance) as List<View>).filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }.toList()
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private class Item(val node: SemanticsNode, val window: View, val label: String)

    private fun SemanticsNode.words(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ").trim()

    /** Every node with something to show or do, in the order shown, top window last. */
    private fun items(): List<Item> = windows().flatMap { window ->
        composeRoots(window).flatMap { root ->
            val found = mutableListOf<Item>()
            var before = ""
            fun walk(node: SemanticsNode) {
                val words = node.words()
                val clickable = node.config.contains(SemanticsActions.OnClick)
                if (words.isNotEmpty() || clickable || node.config.contains(SemanticsProperties.EditableText)) {
                    // A control with no text of its own (a switch, a slider's handle) is named after the text before it.
                    found += Item(node, window, if (words.isEmpty() && clickable && before.isNotEmpty()) "after $before" else words)
                }
                if (words.isNotEmpty()) before = words
                node.children.forEach(::walk)
            }
            walk(root.semanticsOwner.rootSemanticsNode)
            found
        }
    }

    private fun show(what: String) {
        val name = "%02d-%s".format(step++, what)
        val text = StringBuilder()
        val fields = fields()
        windows().forEachIndexed { index, window ->
            val bitmap = Bitmap.createBitmap(window.width.coerceAtLeast(1), window.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            val png = File(out, if (index == 0) "$name.png" else "$name.window$index.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            text.append("== window $index (${window.javaClass.simpleName}, ${window.width}x${window.height}) -> ${png.name}\n")
            items().filter { it.window === window }.forEach { item ->
                val config = item.node.config
                val value = config.getOrNull(SemanticsProperties.EditableText)?.text
                text.append(when {
                    value != null -> "  [field ${fields.indexOfFirst { it.node.id == item.node.id }}] ${item.label} = \"$value\""
                    config.contains(SemanticsActions.OnClick) -> "  [button] ${item.label}" +
                        (if (config.contains(SemanticsProperties.Disabled)) " (disabled)" else "") +
                        config.getOrNull(SemanticsProperties.ToggleableState)?.let { " ($it)" }.orEmpty()
                    else -> "  ${item.label}"
                }).append('\n')
            }
            texts(window, text)
        }
        val host = hostActions()
        if (host.isNotEmpty()) text.append("== the host's picture-in-picture window and notifications\n")
        host.forEach { (label, _) -> text.append("  [button] $label\n") }
        File(out, "$name.txt").writeText(text.toString())
        println(text)
    }

    /** Texts of plain views, for the parts of a window that are not Compose. */
    private fun texts(view: View, text: StringBuilder) {
        if (view is RootForTest || view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) text.append("  ${view.text}\n")
        if (view is ViewGroup) (0 until view.childCount).forEach { texts(view.getChildAt(it), text) }
    }

    /** The picture-in-picture window's actions and the notifications' actions, by their labels. */
    private fun hostActions(): List<Pair<String, PendingIntent>> {
        val pictureInPicture = Shadow.extract<HostActivityShadow>(controller.get()).pictureInPicture?.actions.orEmpty()
            .map { "pip: ${it.title}" to it.actionIntent }
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager).allNotifications.flatMap { notification ->
            notification.actions.orEmpty().map { "notification: ${it.title}" to it.actionIntent }
        }
        return pictureInPicture + notifications
    }

    private fun click(target: String) {
        hostActions().firstOrNull { it.first == target }?.let { return it.second.send() }
        val candidates = items().filter { it.node.config.contains(SemanticsActions.OnClick) }.reversed()
        val item = candidates.firstOrNull { it.label == target } ?: candidates.firstOrNull { it.label.contains(target) }
            ?: error("nothing to click with the text \"$target\"")
        val bounds = item.node.boundsInWindow
        touch(item.window, bounds.center.x, bounds.center.y)
    }

    private fun touch(window: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            window.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun type(arguments: String) {
        val quoted = arguments.startsWith("\"")
        val field = if (quoted) arguments.drop(1).substringBefore('"') else arguments.substringBefore(' ')
        val text = (if (quoted) arguments.drop(1).substringAfter('"') else arguments.substringAfter(' ', "")).trimStart()
        val fields = fields()
        val item = field.toIntOrNull()?.let(fields::getOrNull) ?: fields.lastOrNull { it.label == field } ?: fields.lastOrNull { it.label.contains(field) }
            ?: error("no text field \"$field\"")
        if (!item.node.config.contains(SemanticsActions.SetText)) {
            // A TV field is read-only: a tap on its frame opens its editor dialog, the system keyboard's text box or
            // the number pad, which takes the text (its 完成 commits it).
            item.node.boundsInWindow.center.let { touch(item.window, it.x, it.y) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val editor = editTexts(windows().last()).lastOrNull()
            if (editor != null) editor.setText(text) else listOf("清空").plus(text.map(Char::toString)).forEach(::click)
            return
        }
        item.node.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        item.node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The text fields shown, a TV's read-only ones among them, as `[field N]` counts them. */
    private fun fields(): List<Item> = items().filter { it.node.config.contains(SemanticsProperties.EditableText) }

    /** Home: the activity hears that the user leaves; one that asks for picture-in-picture then plays in its window. */
    private fun home() {
        val activity = controller.userLeaving().get()
        if (!activity.isInPictureInPictureMode) return println("the app asked for no picture-in-picture window")
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
    }

    private fun key(name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        if (code == KeyEvent.KEYCODE_HOME) return home()
        val window = windows().last()
        val now = SystemClock.uptimeMillis()
        window.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0).apply { source = InputDevice.SOURCE_KEYBOARD })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        window.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0).apply { source = InputDevice.SOURCE_KEYBOARD })
    }
}
