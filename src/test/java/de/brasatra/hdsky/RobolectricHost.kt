package de.brasatra.hdsky

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import de.brasatra.hdsky.ui.PortalForegroundStore
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** What the tests need of Robolectric as the app's host beyond its own API. */

/**
 * Robolectric runs every test in one JVM, so the app's process-wide statics outlive a test: the view-model factory
 * keeps the first test's Application, and an activity's stop leaves the foreground flag false. A new process has
 * neither; tests that start activities call this first and last.
 */
fun freshProcess() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    PortalForegroundStore.active.value = true
}

/** Runs [block] off the main thread while the main looper and its clock run, for app work that hands steps to the main thread. */
fun <T> offMain(block: suspend () -> T): T {
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
    return runBlocking { result.await() }
}
