package app.beldelia.vijayvideostatus

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.beldelia.vijayvideostatus.activities.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (`mvn -q test -Dtest=Start`; the usual test run leaves it out): starts
 * the stub server, points the app at it, opens the launcher under Robolectric, prints the titles
 * the first screen lists and saves a screenshot of it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        println("Stub server: ${Stub.start()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val items = { (0 until list.childCount).map { list.getChildAt(it) } }
        Stub.waitFor("the first screen") {
            list.childCount > 0 && items().all { it.findViewById<ImageView>(R.id.thumbView).drawable != null }
        }
        items().forEach { println(it.findViewById<TextView>(R.id.titleView).text) }

        val screen = activity.window.decorView
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
