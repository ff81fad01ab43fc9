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
 *   click <text>            tap the control with that text or description (exact, else the last that begins with it,
 *                           else the last that holds it),
 *                           first brought into view as a user scrolls to it; a control with none is listed as
 *                           "after <the text before it>"; controls of one label as "<label> #N"
 *   press <text>            a long press on the control
 *   swipe <dir> [<text>]    a stroke up, down, left or right over half the window, from the text or the middle
 *   drag <text> to <text>   hold the control, move it onto the other and let go; "to <N>%": to that point of its width
 *   scroll <text>           bring the text into view (paging the screen's lists until it shows)
 *   type <field> <text>     set a text field's text; <field> is its label or its index [field N]; quote a label with spaces
 *   key <name>              press a key as the device delivers it (focus moves with the D-pad and TAB): BACK, MENU,
 *                           DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, ENTER, TAB ...; HOME leaves the
 *                           app as the system does (the activity hears the user leave and may ask for its
 *                           picture-in-picture window)
 *   pick <file>             answer the system's file picker with that file (to write, for CREATE_DOCUMENT)
 *   wait <ms>               let that much time pass
 *   visit <url>             open a link on another device (the stand-ins' confirmation links), printing the reply
 *   restart                 close the app and start it again (the device keeps its data)
 *   reinstall               remove the app and install it again (its data and permissions go), then start it
 *   shot                    write the screen again
 *   quit
 * The host's own windows are listed after the app's: the picture-in-picture window's actions ("pip: <title>"), the
 * app's notifications ("notification: <title> · <text>", a tap opens it) with their actions ("notification: <action>"),
 * a permission request ("permission: allow" / "deny") and the overlay setting; click takes those labels too. The host
 * also runs the services that the app starts or binds, carries out its DownloadManager requests, plays the app's sound
 * clips ("the speaker plays <clip>") and shows another of the app's activities over the one shown until it finishes.
 */
package start

import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.compose.ui.geometry.Offset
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
import java.nio.ByteOrder
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.sign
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.util.DataSource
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

    /** The app sent its task to the background, which the start then stops and hides. */
    var movedToBack = false

    @Implementation
    override fun moveTaskToBack(nonRoot: Boolean): Boolean {
        movedToBack = true
        return true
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
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var launch: Intent
    private lateinit var controller: ActivityController<out Activity>
    /** The app's activities under the one shown, which it opened over them. */
    private val below = mutableListOf<ActivityController<out Activity>>()
    /** The app's services that the host runs because the app started them, by class name. */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    /** The downloads that the host's download manager has taken up. */
    private val downloading = mutableSetOf<Long>()
    /** The system's file picker while it waits for the user (`pick`), the permission request, the overlay setting. */
    private var picker: ShadowActivity.IntentForResult? = null
    private var permissions: ShadowActivity.PermissionsRequest? = null
    private var answered: ShadowActivity.PermissionsRequest? = null
    private var overlaySetting = false
    /** The app finished its last activity and left the screen. */
    private var closed = false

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
        // A second media server over HTTPS (the JVM trusts its certificate), kept in each portal user's vault as
        // another client of the account would keep it: the TV's Watch page shows its shelves beside the first (E17).
        val second = EmbyStandIn().startTls("emby.media-one.example")
        // The disc-index stand-in checks the media servers' tokens and indexes its sample disc image.
        val discIndex = DiscIndexServerStub({ emby.tokensOf(it) + second.tokensOf(it) }, { _, _ -> File("stubs/discindex/sample-disc.iso") }).start()
        System.setProperty("hdsky.endpoint.disc-index", discIndex.origin)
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
        // The device's free space, which Robolectric reports as none (the TV catalogue's directory checks it): 4 GiB.
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 20, 1 shl 20)
        if (System.getProperty("start.decoder") == "refuses") refusingHardwareDecoder()
        // A service that the app binds runs for real (Robolectric creates it and hands its binder to the app).
        System.setProperty("robolectric.bindRealServices", "true")
        // A subtitle file that the user keeps in Download (the player's 加载外部字幕 lists it).
        File("stubs/emby/subtitles/star-voyage.eng.srt").copyTo(
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }, "star-voyage.eng.srt"), true)
        launch = Intent(Intent.ACTION_MAIN)
        if (which == "phone" || tv) {
            launch.addCategory(if (tv) Intent.CATEGORY_LEANBACK_LAUNCHER else Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val found = app.packageManager.queryIntentActivities(launch, 0).firstOrNull()?.activityInfo
                ?: error("the manifest names no activity for $launch")
            launch.setClassName(found.packageName, found.name)
        } else {
            launch.setClassName(app.packageName, which)
        }
        runCatching { Class.forName(launch.component!!.className) }
            .onFailure { error("${launch.component!!.className} is not in the build (see build-left-out.txt)") }
        println("start: ${launch.component!!.className} (portal stand-in at ${portal.url}, media server at ${emby.baseUrl()})")
        // Frames come at the display's pace as the clock moves, rather than each at once (a player's running frames
        // would otherwise keep the main looper from ever getting idle).
        ShadowChoreographer.setPaused(true)
        // The device's speaker plays the app's sound clips (the games' voice prompts and spoken hands).
        ShadowMediaPlayer.setMediaInfoProvider(::speaker)
        open()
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
                    "press" -> press(rest)
                    "swipe" -> swipe(rest)
                    "drag" -> drag(rest)
                    "scroll" -> reach(rest) { true }
                    "type" -> type(rest)
                    "key" -> key(rest)
                    "pick" -> pick(rest)
                    "wait" -> settle(rest.toLong())
                    "visit" -> visit(rest)
                    "restart" -> restart(clearData = false)
                    "reinstall" -> restart(clearData = true)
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

    /** The launcher starts the app's activity; the device gives its window the focus. */
    private fun open(intent: Intent = Intent(launch)) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        controller = Robolectric.buildActivity(type, intent).setup()
        controller.get().window.decorView.viewRootImpl?.windowFocusChanged(true)
    }

    /**
     * Another of the app's activities opens over the one shown, which stops until it is shown again. A window hidden
     * as GONE is that of an activity in the background, which stays there.
     */
    private fun openAbove(intent: Intent) {
        controller.leave()
        controller.get().window.decorView.run { if (visibility == View.VISIBLE) visibility = View.INVISIBLE }
        below += controller
        open(intent)
    }

    /** Pauses and stops an activity, as far as it is running. */
    private fun ActivityController<out Activity>.leave() = apply {
        val state = (get() as? LifecycleOwner)?.lifecycle?.currentState
        if (state?.isAtLeast(Lifecycle.State.RESUMED) == true) pause()
        if (state?.isAtLeast(Lifecycle.State.STARTED) == true) stop()
    }

    /**
     * When the activity on top has finished, the one below it shows again; when the last has, the app has closed. An
     * app that sends its task to the background is stopped and not shown until it starts its activity again.
     */
    private fun closeFinished() {
        val shadow = Shadow.extract<HostActivityShadow>(controller.get())
        if (shadow.movedToBack) {
            shadow.movedToBack = false
            controller.leave().get().window.decorView.visibility = View.GONE
            println("the app went to the background")
        }
        if (closed || !controller.get().isFinishing) return
        controller.leave()
        controller.destroy()
        if (below.isEmpty()) {
            closed = true
            return println("the app has closed: restart starts it again")
        }
        controller = below.removeLast()
        val window = controller.get().window.decorView
        if (window.visibility == View.GONE) return
        window.visibility = View.VISIBLE
        controller.restart().resume()
    }

    /**
     * `restart`: the app is closed and started again with the device's data as it is. `reinstall`: the app is removed
     * and installed again: its data and the permissions it was given go, its services and notifications end.
     */
    private fun restart(clearData: Boolean) {
        (below + controller).reversed().filterNot { it.get().isDestroyed }.forEach { it.leave().destroy() }
        below.clear()
        closed = false
        picker = null
        overlaySetting = false
        if (clearData) {
            services.values.forEach { it.destroy() }
            services.clear()
            app.getSystemService(NotificationManager::class.java)!!.cancelAll()
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
                .forEach { shadowOf(app).denyPermissions(it) }
            ShadowSettings.setCanDrawOverlays(false)
            File(app.dataDir, "shared_prefs").list().orEmpty().map { it.removeSuffix(".xml") }.forEach { name ->
                app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
                app.deleteSharedPreferences(name)
            }
            app.databaseList().forEach(app::deleteDatabase)
            listOfNotNull(app.filesDir, app.cacheDir, app.noBackupFilesDir, app.getExternalFilesDir(null)?.parentFile).forEach { it.deleteRecursively() }
            println("the app's data is cleared")
        }
        open()
    }

    private fun visit(url: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        val body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)?.readBytes()?.decodeToString()
        println("${connection.responseCode} ${body.orEmpty()}")
    }

    /** The host's speaker: a clip of the app (android.resource://<package>/<id>, a WAV) plays for its length; it tells which. */
    private fun speaker(source: DataSource): ShadowMediaPlayer.MediaInfo {
        val uri = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        val id = uri.substringAfterLast('/').toInt()
        println("the speaker plays ${app.resources.getResourceEntryName(id)}")
        val wav = app.resources.openRawResource(id).use { it.readBytes() }
        return ShadowMediaPlayer.MediaInfo(((wav.size - 44) * 1000L / ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int).toInt(), 0)
    }

    /** Lets time pass while the host does its part (activities, pickers, permissions, services, downloads). */
    private fun settle(ms: Long) = pass(ms) { hostWork() }

    /**
     * Lets time pass on the main looper's clock, frame by frame, at the pace of the wall clock, which the app's
     * coroutine delays (a long press's timeout among them) and its background work follow.
     */
    private fun pass(ms: Long, each: () -> Unit = {}) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (true) {
            val now = minOf(System.currentTimeMillis(), end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            each()
            last = now
            if (now >= end) break
            Thread.sleep(16)
        }
    }

    /** The host's side of what the app asked of it: activities, pickers, permissions, services and downloads. */
    private fun hostWork() {
        val activity = controller.get()
        while (true) {
            val request = shadowOf(activity).nextStartedActivityForResult ?: break
            if (request.intent.action in PICKERS) {
                picker = request
                println("the system's file picker opens (${request.intent.action}, ${request.intent.type}): answer with pick <file>")
            }
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            when {
                started.action in PICKERS || started.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> Unit
                started.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> overlaySetting = true
                started.component?.packageName == app.packageName -> bringUp(started)
                else -> println("the app opened: ${started.action ?: ""} ${started.dataString ?: started.component?.className ?: ""}")
            }
        }
        val asked = shadowOf(activity).lastRequestedPermission
        if (asked != null && asked !== answered && asked !== permissions) {
            permissions = asked
            println("the app asks for ${asked.requestedPermissions.joinToString()}: click permission: allow / permission: deny")
        }
        runServices()
        runDownloads()
        closeFinished()
    }

    /**
     * The app starts one of its activities: one that runs already gets the intent and shows again (the app's starts ask
     * for that: CLEAR_TOP, SINGLE_TOP), and those over it close; another opens over the one shown, or alone once the
     * app has closed.
     */
    private fun bringUp(intent: Intent) {
        val running = (below + controller).lastOrNull { it.get().javaClass.name == intent.component?.className && !it.get().isDestroyed }
        if (running == null && !closed) return openAbove(intent)
        if (running == null) {
            closed = false
            return open(intent)
        }
        while (controller !== running) {
            controller.leave().destroy()
            controller = below.removeLast()
        }
        controller.newIntent(intent)
        val window = controller.get().window.decorView
        if (window.visibility == View.VISIBLE) return
        window.visibility = View.VISIBLE
        controller.restart().resume()
    }

    /** Services that the app starts run until it or they stop them, as the host runs them. */
    private fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val component = intent.component ?: app.packageManager.resolveService(intent, 0)?.serviceInfo?.let { ComponentName(it.packageName, it.name) }
            if (component?.packageName != app.packageName) continue
            val service = services[component.className]?.get() ?: boundService(component) ?: run {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(component.className) as Class<out Service>
                Robolectric.buildService(type, intent).create().also { services[component.className] = it }.get()
            }
            service.onStartCommand(intent, 0, ++startId)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.entries.removeAll { (name, service) ->
            shadowOf(service.get()).isStoppedBySelf.also { if (it) { println("the service $name stopped itself"); service.destroy() } }
        }
    }

    /** The instance of a bound service that Robolectric's real binding created, which a start reaches too. */
    private fun boundService(component: ComponentName): Service? {
        fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val records = Shadow.extract<ShadowInstrumentation>(ShadowInstrumentation.getInstrumentation()).field("realBoundServices")?.field("records")
        return (records as Map<*, *>)[component]?.field("service") as Service?
    }

    /** The system's download manager carries out each request: fetches its address to its destination and reports. */
    private fun runDownloads() {
        val manager = app.getSystemService(DownloadManager::class.java)
        val shadow = Shadow.extract<ShadowDownloadManager>(manager)
        for (id in 0L..shadow.requestCount + downloading.size) {
            val request = shadow.getRequest(id)?.let { Shadow.extract<ShadowDownloadManager.ShadowRequest>(it) } ?: continue
            if (!downloading.add(id)) continue
            request.status = DownloadManager.STATUS_RUNNING
            thread(name = "host download $id") {
                val file = File(request.destination.path!!)
                val result = runCatching {
                    val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
                    request.requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
                    request.totalSize = connection.contentLengthLong
                    file.parentFile?.mkdirs()
                    connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                    request.bytesSoFar = file.length()
                    request.totalSize = file.length()
                }
                request.status = if (result.isSuccess) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
                println("the download manager: ${request.uri} -> $file: ${result.exceptionOrNull()?.message ?: "done"}")
            }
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

    /**
     * The Compose content of a window as the screen shows it: laid out first, as drawing it does (Robolectric draws no
     * frames, so what changed since the last picture is laid out when the start looks).
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun shownRoots(window: View): List<RootForTest> = composeRoots(window).onEach { it.measureAndLayoutForTest() }

    /** The semantics nodes of a window, as the texts list them. */
    private fun nodes(window: View): List<SemanticsNode> {
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        return shownRoots(window).flatMap { it.semanticsOwner.rootSemanticsNode.all() }
    }

    private class Item(val node: SemanticsNode, val window: View, val label: String)

    private fun SemanticsNode.words(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ").trim()

    /** A control: what a tap, a long press or a slide acts on. */
    private fun SemanticsNode.control() = config.contains(SemanticsActions.OnClick) || config.contains(SemanticsActions.OnLongClick) ||
        config.contains(SemanticsActions.SetProgress)

    /**
     * Every node with something to show or do, in the order shown, top window last. Controls that share a label are
     * told apart by their place among them, counted from 1: `提交 #2`.
     */
    private fun items(): List<Item> {
        val found = windows().flatMap { window ->
            shownRoots(window).flatMap { root ->
                val found = mutableListOf<Item>()
                var before = ""
                fun walk(node: SemanticsNode) {
                    val words = node.words()
                    if (words.isNotEmpty() || node.control() || node.config.contains(SemanticsProperties.EditableText)) {
                        // A control with no text of its own (a switch, a slider, an icon) is named after the text before it.
                        found += Item(node, window, if (words.isEmpty() && node.control() && before.isNotEmpty()) "after $before" else words)
                    }
                    if (words.isNotEmpty()) before = words
                    node.children.forEach(::walk)
                }
                walk(root.semanticsOwner.rootSemanticsNode)
                found
            }
        }
        val shared = found.filter { it.node.control() && !it.node.config.contains(SemanticsProperties.EditableText) }
            .groupBy { it.label }.filterValues { it.size > 1 }
        return found.map { item -> shared[item.label]?.indexOf(item)?.takeIf { it >= 0 }?.let { Item(item.node, item.window, "${item.label} #${it + 1}") } ?: item }
    }

    private fun show(what: String) {
        val name = "%02d-%s".format(step++, what)
        val text = StringBuilder()
        val items = items()
        val fields = items.filter { it.node.config.contains(SemanticsProperties.EditableText) }
        windows().forEachIndexed { index, window ->
            val bitmap = Bitmap.createBitmap(window.width.coerceAtLeast(1), window.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            val png = File(out, if (index == 0) "$name.png" else "$name.window$index.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            text.append("== window $index (${window.javaClass.simpleName}, ${window.width}x${window.height}) -> ${png.name}\n")
            items.filter { it.window === window }.forEach { item ->
                val config = item.node.config
                val value = config.getOrNull(SemanticsProperties.EditableText)?.text
                val range = config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)
                text.append(when {
                    value != null -> "  [field ${fields.indexOfFirst { it.node.id == item.node.id }}] ${item.label} = \"$value\""
                    config.contains(SemanticsActions.SetProgress) && range != null ->
                        "  [slider] ${item.label} = ${range.current} (${range.range.start}..${range.range.endInclusive})"
                    item.node.control() -> "  [button] ${item.label}" +
                        (if (config.contains(SemanticsProperties.Disabled)) " (disabled)" else "") +
                        config.getOrNull(SemanticsProperties.ToggleableState)?.let { " ($it)" }.orEmpty() +
                        (if (config.contains(SemanticsActions.OnLongClick)) " (long press)" else "")
                    else -> "  ${item.label}"
                }).append(if (config.getOrNull(SemanticsProperties.Focused) == true) " (focused)\n" else "\n")
            }
            texts(window, text)
        }
        if (closed) text.append("== the app has closed: restart starts it again\n")
        else if (controller.get().window.decorView.visibility != View.VISIBLE) text.append("== the app is in the background\n")
        val host = hostActions()
        if (host.isNotEmpty() || picker != null) text.append("== the host's windows: picture-in-picture, notifications, permission, settings, picker\n")
        picker?.let { text.append("  the file picker (${it.intent.action}, ${it.intent.type}${it.intent.getStringExtra(Intent.EXTRA_TITLE)?.let { title -> ", $title" }.orEmpty()}): pick <file>\n") }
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

    /**
     * What the host itself shows, by label: the picture-in-picture window's actions, each notification (a tap opens
     * it) with its text and actions, the permission request's answers and the overlay setting's switch.
     */
    private fun hostActions(): List<Pair<String, () -> Unit>> {
        val activity = controller.get()
        val pictureInPicture = Shadow.extract<HostActivityShadow>(activity).pictureInPicture?.actions.orEmpty()
            .map { "pip: ${it.title}" to { it.actionIntent.send() } }
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = manager.activeNotifications.flatMap { posted ->
            val notification = posted.notification
            val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)
            val body = notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.let { " · $it" }.orEmpty()
            // A tap opens what the notification names; one that cancels itself on a tap goes.
            val open = notification.contentIntent?.let { intent ->
                "notification: $title$body" to {
                    intent.send()
                    if (notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
                }
            }
            listOfNotNull(open) + notification.actions.orEmpty().map { "notification: ${it.title}" to { it.actionIntent.send() } }
        }
        val asked = permissions?.let { request ->
            fun answer(granted: Boolean) {
                if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
                answered = request
                permissions = null
                controller.pause()
                val results = request.requestedPermissions.map { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
                controller.resume()
            }
            listOf("permission: allow" to { answer(true) }, "permission: deny" to { answer(false) })
        }.orEmpty()
        val setting = if (overlaySetting) listOf("settings: allow display over other apps" to { leaveSettings(true) }) else emptyList()
        return pictureInPicture + notifications + asked + setting
    }

    /** The overlay setting's page covered the app; the user turns the switch (or not) and goes back to the app. */
    private fun leaveSettings(allow: Boolean) {
        overlaySetting = false
        controller.pause().stop()
        if (allow) ShadowSettings.setCanDrawOverlays(true)
        controller.restart().resume()
    }

    /** The user hands the open file picker a file (CREATE_DOCUMENT: the file to write, made if missing; a folder takes the offered name). */
    private fun pick(path: String) {
        val request = picker ?: error("no file picker is open")
        var file = File(path).absoluteFile
        if (file.isDirectory) file = File(file, request.intent.getStringExtra(Intent.EXTRA_TITLE) ?: "document")
        if (request.intent.action == Intent.ACTION_CREATE_DOCUMENT) file.parentFile?.mkdirs() else require(file.isFile) { "no file $file" }
        picker = null
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The control that a label names: exactly, else the last shown that begins with it, else the last that holds it. */
    private fun find(target: String, what: (SemanticsNode) -> Boolean = { it.control() }): Item? {
        val candidates = items().filter { what(it.node) }.reversed()
        return candidates.firstOrNull { it.label == target } ?: candidates.firstOrNull { it.label.startsWith(target) }
            ?: candidates.firstOrNull { it.label.contains(target) }
    }

    /**
     * The control that a label names, brought into view as a user scrolls to it; one that a list has not composed yet
     * is reached by paging the lists of the screen until it shows.
     */
    private fun reach(target: String, what: (SemanticsNode) -> Boolean = { it.control() }): Item =
        bringIntoView(find(target, what) ?: seek { find(target, what) } ?: error("nothing to act on with the text \"$target\""))

    /** Scrolls the scrollable ancestors of a composed node until it lies in their viewports, as compose ui-test's performScrollTo does. */
    private fun bringIntoView(item: Item): Item {
        repeat(8) {
            val node = again(item) ?: return item
            val position = node.positionInWindow
            // From the nearest scrollable out, each along its own axis: an inner list that lies off the screen holds the
            // node in its viewport, so the outer one scrolls the list into view first.
            val scrolled = generateSequence(node.parent) { it.parent }.any { parent ->
                val scrollBy = parent.config.getOrNull(SemanticsActions.ScrollBy)?.action ?: return@any false
                val horizontal = parent.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange)
                val vertical = parent.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
                val viewport = parent.positionInWindow
                var dx = if (horizontal == null) 0f else
                    delta(position.x - viewport.x, position.x + node.size.width - viewport.x - parent.size.width)
                var dy = if (vertical == null) 0f else
                    delta(position.y - viewport.y, position.y + node.size.height - viewport.y - parent.size.height)
                if (horizontal?.reverseScrolling == true) dx = -dx
                if (vertical?.reverseScrolling == true) dy = -dy
                (dx != 0f || dy != 0f) && scrollBy(dx, dy)
            }
            if (!scrolled) return Item(node, item.window, item.label)
            pass(500)
        }
        return again(item)?.let { Item(it, item.window, item.label) } ?: item
    }

    /** Of two distances that align either edge, the shorter; none when the two point opposite ways (it is in view). */
    private fun delta(a: Float, b: Float) = if (sign(a) == sign(b)) (if (abs(a) < abs(b)) a else b) else 0f

    private fun again(item: Item): SemanticsNode? =
        nodes(item.window).firstOrNull { it.id == item.node.id }

    /** Pages each list of the screen, top window first, on and then back, until [found] finds what it looks for. */
    private fun seek(found: () -> Item?): Item? {
        val done = mutableSetOf<Int>()
        var pages = 0
        while (pages < 80) {
            val list = windows().reversed().flatMap(::nodes)
                .firstOrNull { it.id !in done && it.config.contains(SemanticsActions.ScrollBy) } ?: return null
            val vertical = list.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
            val axis = vertical ?: list.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange)
            val page = if (vertical != null) list.boundsInWindow.height * 0.8f else list.boundsInWindow.width * 0.8f
            var direction = 1
            while (pages++ < 80) {
                val before = axis?.value?.invoke()
                list.config[SemanticsActions.ScrollBy].action?.invoke(if (vertical != null) 0f else direction * page, if (vertical != null) direction * page else 0f)
                pass(500)
                found()?.let { return it }
                val moved = before != null && axis.value() != before
                if (!moved && direction == 1) direction = -1 else if (!moved) break
            }
            done += list.id
        }
        return null
    }

    private fun click(target: String) {
        hostActions().firstOrNull { it.first == target || it.first.startsWith("$target ·") }?.let { return it.second() }
        if (find(target) == null) plainView(target)?.let { (window, at) -> return stroke(window, at, at, holdMs = 50) }
        val item = reach(target)
        val bounds = item.node.boundsInWindow
        stroke(item.window, bounds.center, bounds.center, holdMs = 50)
    }

    /** A plain view (not Compose, e.g. an overlay's bubble) that shows the text or has it as its description, and its centre. */
    private fun plainView(target: String): Pair<View, Offset>? {
        fun search(view: View): View? = when {
            view is RootForTest || view.visibility != View.VISIBLE -> null
            (view as? TextView)?.text?.toString() == target || view.contentDescription?.toString() == target -> view
            view is ViewGroup -> (view.childCount - 1 downTo 0).firstNotNullOfOrNull { search(view.getChildAt(it)) }
            else -> null
        }
        for (window in windows().reversed()) {
            val view = search(window) ?: continue
            val at = IntArray(2).also(view::getLocationInWindow)
            return window to Offset(at[0] + view.width / 2f, at[1] + view.height / 2f)
        }
        return null
    }

    /** A long press: the finger rests on the control until the long-press timeout has passed. */
    private fun press(target: String) {
        val hold = ViewConfiguration.getLongPressTimeout() * 2L
        if (find(target) == null) plainView(target)?.let { (window, at) -> return stroke(window, at, at, holdMs = hold) }
        val item = reach(target)
        val at = item.node.boundsInWindow.center
        stroke(item.window, at, at, holdMs = hold)
    }

    /** `swipe <up|down|left|right> [<text>]`: a quick stroke over half the window from the control (or the middle). */
    private fun swipe(arguments: String) {
        val direction = arguments.substringBefore(' ')
        val target = arguments.substringAfter(' ', "").trim()
        val item = if (target.isEmpty()) null else reach(target) { true }
        val window = item?.window ?: windows().last()
        val from = item?.node?.boundsInWindow?.center ?: Offset(window.width / 2f, window.height / 2f)
        val to = when (direction) {
            "up" -> from - Offset(0f, window.height / 2f)
            "down" -> from + Offset(0f, window.height / 2f)
            "left" -> from - Offset(window.width / 2f, 0f)
            "right" -> from + Offset(window.width / 2f, 0f)
            else -> error("swipe up, down, left or right")
        }
        stroke(window, from, Offset(to.x.coerceIn(0f, window.width - 1f), to.y.coerceIn(0f, window.height - 1f)), holdMs = 0)
    }

    /**
     * `drag <text> to <text>`: a long press on the first control, then the finger moves to the second and lets go;
     * `drag <text> to <N>%`: to that point of the control's own width (a slider's track).
     */
    private fun drag(arguments: String) {
        val from = arguments.substringBeforeLast(" to ").trim()
        val to = arguments.substringAfterLast(" to ", "").trim()
        require(from.isNotEmpty() && to.isNotEmpty()) { "drag <text> to <text>, or drag <text> to <N>%" }
        val item = reach(from)
        val bounds = item.node.boundsInWindow
        val share = to.removeSuffix("%").toFloatOrNull()?.takeIf { to.endsWith("%") }
        val range = item.node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)
        // A slider is held at its thumb, at the place of its value on the track.
        val start = if (range == null || share == null) bounds.center else
            Offset(bounds.left + bounds.width * (range.current - range.range.start) / (range.range.endInclusive - range.range.start), bounds.center.y)
        val end = if (share != null) Offset(bounds.left + bounds.width * share / 100f, bounds.center.y) else reach(to).node.boundsInWindow.center
        stroke(item.window, start, end, holdMs = ViewConfiguration.getLongPressTimeout() * 2L)
    }

    /** A finger on the touch screen: down at [from], held, moved to [to] in steps of a frame, up. */
    private fun stroke(window: View, from: Offset, to: Offset, holdMs: Long) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, at: Offset) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            deliver(window, event)
        }
        send(MotionEvent.ACTION_DOWN, from)
        pass(holdMs)
        if (from != to) for (i in 1..12) {
            send(MotionEvent.ACTION_MOVE, from + (to - from) * (i / 12f))
            pass(16)
        }
        send(MotionEvent.ACTION_UP, to)
        pass(50)
    }

    /**
     * An input event as the device delivers it: through the window's view root, whose stages leave touch mode for a
     * key and move the focus with the D-pad and TAB when the app does not take the key. A key goes to the focused window.
     */
    private fun deliver(window: View, event: InputEvent) {
        if (event is KeyEvent && !window.hasWindowFocus()) window.viewRootImpl.windowFocusChanged(true)
        window.viewRootImpl.dispatchInputEvent(event)
        pass(0)
    }

    private fun type(arguments: String) {
        val quoted = arguments.startsWith("\"")
        val field = if (quoted) arguments.drop(1).substringBefore('"') else arguments.substringBefore(' ')
        val text = (if (quoted) arguments.drop(1).substringAfter('"') else arguments.substringAfter(' ', "")).trimStart()
        val editable = { node: SemanticsNode -> node.config.contains(SemanticsProperties.EditableText) }
        val item = bringIntoView(field.toIntOrNull()?.let { index -> items().filter { editable(it.node) }.getOrNull(index) }
            ?: find(field, editable) ?: seek { find(field, editable) } ?: error("no text field \"$field\""))
        if (!item.node.config.contains(SemanticsActions.SetText)) {
            // A TV field is read-only: a tap on its frame opens its editor dialog, the system keyboard's text box or
            // the number pad, which takes the text (its 完成 commits it).
            item.node.boundsInWindow.center.let { stroke(item.window, it, it, holdMs = 50) }
            pass(200)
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
        // Back on the host's own windows answers them: the picker is cancelled, the permission refused, the setting left.
        if (code == KeyEvent.KEYCODE_BACK) {
            picker?.let { picker = null; return shadowOf(controller.get()).receiveResult(it.intent, Activity.RESULT_CANCELED, null) }
            if (permissions != null) return hostActions().first { it.first == "permission: deny" }.second()
            if (overlaySetting) return leaveSettings(false)
        }
        // The key goes to the top window that takes focus: a window made not focusable (the mini app's overlay bubble) gets none.
        val window = windows().lastOrNull {
            (((it.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0) and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
        } ?: error("no window of the app takes keys")
        val now = SystemClock.uptimeMillis()
        deliver(window, KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0).apply { source = InputDevice.SOURCE_KEYBOARD })
        pass(50)
        deliver(window, KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0).apply { source = InputDevice.SOURCE_KEYBOARD })
    }

    private companion object {
        val PICKERS = setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT)
    }
}
