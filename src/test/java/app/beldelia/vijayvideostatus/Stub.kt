package app.beldelia.vijayvideostatus

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.beldelia.vijayvideostatus.data.LocalVideo
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sh.fearless.hiper.Hiper
import stubs.StubServer

/**
 * The stub server the tests share, with the app's host setting pointed at it, and a wait that runs
 * main-looper work while real threads (HTTP calls) finish.
 */
object Stub {
    private val server by lazy { StubServer() }
    const val HOST = "vijayvideostatus.host"

    fun start(): String = server.url.also { System.setProperty(HOST, it) }

    /**
     * A list route as the stub answers it now, e.g. "category/Vijay/1".
     */
    fun videos(route: String): List<LocalVideo> =
        LocalVideo.convert(Hiper.getInstance().get("${start()}/api/v1/vstatus/$route").text!!)

    fun waitFor(what: String, millis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * The URL of a server that was started and stopped: nothing answers there.
     */
    fun stoppedUrl(): String = StubServer().run { stop(); url }

    /**
     * The title of the dialog showing last (or of the given one), or null when none shows.
     */
    fun dialogTitle(dialog: AlertDialog? = dialog()): String? =
        dialog?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
}
