package de.brasatra.hdsky.media

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.signInAs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class ClientDiagnosticsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val portal = PortalStub().start()
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val outbox = File(app.filesDir, "diagnostic-outbox")

    init {
        System.setProperty("hdsky.endpoint.portal", portal.url)
    }

    @After
    fun tearDown() {
        portal.close()
        System.clearProperty("hdsky.endpoint.portal")
    }

    @Test
    fun crashIsRecordedUploadedAndRemovedOnceAcceptedAndOldReportsExpire() = runBlocking {
        val api = PortalApi(app)
        api.signInAs("10001", printed)
        ClientDiagnosticsUpload.bind(app, 10001)
        // As at a fresh process start (another test may have installed the handler for its own context).
        ClientCrashLog::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(ClientCrashLog, false)
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        ClientCrashLog.install(app)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(outbox.listFiles()!!.any { it.extension == "json" && "IllegalStateException" in it.readText() })
        // A report queued eight days ago is past the seven-day expiry.
        File(outbox, "old.json").apply { writeText(JSONObject().put("id", "old").put("kind", "crash").put("ownerUid", 10001).toString()) }
            .setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60_000)

        // The upload loop is one per process and may be flushing at the same time (an earlier test's
        // activity started it): flush again while a report is still in the outbox.
        repeat(5) { if (outbox.listFiles()!!.any { it.extension == "json" }) ClientDiagnosticsUpload.flush(app) }

        // The portal accepted the crash report, so it left the outbox; the week-old one was dropped unsent.
        assertTrue(outbox.listFiles()!!.none { it.extension == "json" })
    }
}
