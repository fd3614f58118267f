/*
 * Drives MainActivity and its four lists under Robolectric against the stub server. It covers
 * switching lists, paging at the bottom, pull-to-refresh, error dialogs and opening the player.
 * Helpers read from whichever fragment is visible, which relies on MainActivity hiding all but
 * one. reachBottom and pullToRefresh stand in for a user's fling and swipe.
 */
package app.beldelia.vijayvideostatus

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.beldelia.vijayvideostatus.activities.MainActivity
import app.beldelia.vijayvideostatus.activities.PlayerActivity
import app.beldelia.vijayvideostatus.utils.YouTubeDL
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var url: String

    @Before
    fun setUp() {
        url = Stub.start()
        YouTubeDL.directUrls.clear()
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * single fails unless exactly one fragment is visible.
     */
    private fun <T : View> MainActivity.shown(id: Int): T =
        supportFragmentManager.fragments.single { it.isVisible }.requireView().findViewById(id)

    private val MainActivity.list get() = shown<RecyclerView>(R.id.recyclerView)

    /**
     * Gives the titles of the rows laid out now, not of every item the adapter holds.
     */
    private fun MainActivity.titles() =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.titleView).text.toString() }

    /**
     * Waits until the adapter holds exactly count items and at least one row is laid out.
     */
    private fun MainActivity.waitForItems(count: Int) =
        Stub.waitFor("$count items") { list.adapter!!.itemCount == count && list.childCount > 0 }

    private fun MainActivity.open(button: Int) {
        findViewById<Button>(button).performClick()
        // A fragment transaction commits later, so this waits for the fragment tagged with the
        // button's id to become visible.
        Stub.waitFor("the list to switch") { supportFragmentManager.findFragmentByTag("$button")!!.isVisible }
    }

    /**
     * Scrolls to the bottom and lets the list come to rest there, as a user's fling does.
     */
    private fun MainActivity.reachBottom() {
        // The oversized scroll reaches the end of any list. The fling and stopScroll then bring it
        // to rest there.
        list.scrollBy(0, 100_000)
        list.fling(0, 8_000)
        list.stopScroll()
    }

    private fun MainActivity.pullToRefresh() {
        // Setting refreshing does not call the listener, so the private mListener is read by
        // reflection and called directly.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(shown(R.id.swipeLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun startShowsRandomListAndButtonsSwitchLists() {
        val activity = start()
        // The random list's first load holds StubServer.PAGE + 2 items, all drawn from the recent
        // pages.
        activity.waitForItems(StubServer.PAGE + 2)
        val known = (1..3).flatMap { Stub.videos("recent/$it") }.map { it.title }
        assertTrue(activity.titles().isNotEmpty() && known.containsAll(activity.titles()))

        for ((button, route) in listOf(R.id.popularButton to "popular/1", R.id.recentButton to "recent/1", R.id.vijayButton to "category/Vijay/1")) {
            activity.open(button)
            val expected = Stub.videos(route).map { it.title }
            activity.waitForItems(expected.size)
            // Only the rows laid out are compared, against the same leading part of the route's
            // page.
            assertEquals(route, expected.take(activity.list.childCount), activity.titles())
        }
    }

    @Test
    fun randomListLoadsMoreAtTheBottomAndRefreshReloads() {
        val activity = start()
        activity.waitForItems(6)
        activity.reachBottom()
        activity.waitForItems(12)
        activity.pullToRefresh()
        // A refresh empties the adapter at once, before the reload brings six items back.
        assertEquals(0, activity.list.adapter!!.itemCount)
        activity.waitForItems(6)
    }

    @Test
    fun pagedListsPageUntilAnEmptyPageAndRefreshStartsAtPageOne() {
        val activity = start()
        for ((button, order) in listOf(R.id.popularButton to "popular", R.id.recentButton to "recent", R.id.vijayButton to "category/Vijay")) {
            activity.open(button)
            // Page sizes come from the stub, up to the first empty page. For sizes [4, 1], the
            // loop waits for 4 items, scrolls, and then waits for 5.
            val sizes = generateSequence(1) { it + 1 }.map { Stub.videos("$order/$it").size }.takeWhile { it > 0 }.toList()
            for (page in sizes.indices) {
                activity.waitForItems(sizes.take(page + 1).sum())
                activity.reachBottom()
            }
            // The next page is empty: it ends paging, so the bottom no longer starts a load.
            Stub.waitFor("the empty page") { activity.shown<ProgressBar>(R.id.progressBar).visibility != View.VISIBLE }
            activity.reachBottom()
            assertNotEquals(View.VISIBLE, activity.shown<ProgressBar>(R.id.progressBar).visibility)
            assertEquals(sizes.sum(), activity.list.adapter!!.itemCount)

            activity.pullToRefresh()
            // A refresh goes back to page one, so the titles equal page one's, and the next bottom
            // loads page two again.
            activity.waitForItems(sizes[0])
            assertEquals(Stub.videos("$order/1").map { it.title }, activity.titles())
            activity.reachBottom()
            activity.waitForItems(sizes[0] + sizes[1])
        }
    }

    @Test
    fun failedLoadsShowNetworkOrServerErrorOnEveryList() {
        val buttons = listOf(R.id.randomButton, R.id.popularButton, R.id.recentButton, R.id.vijayButton)
        // A stopped server gives no reply at all; a path the API doesn't have gives an error reply.
        for ((host, title) in listOf(Stub.stoppedUrl() to "Network Error!", "$url/nothing" to "Server Maintenance!")) {
            // For each host, every list's load, started by its button, must end in a dialog with
            // this title. The dialog is dismissed before the next button is tried.
            System.setProperty(Stub.HOST, host)
            val activity = start()
            for (button in buttons) {
                activity.findViewById<Button>(button).performClick()
                Stub.waitFor("$title on $button") { Stub.dialogTitle() == title }
                Stub.dialog()!!.dismiss()
            }
        }

        // A failure that arrives after the user has left shows nothing, and the app doesn't crash.
        val bars = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }.use { server ->
            System.setProperty(Stub.HOST, "http://127.0.0.1:${server.localPort}")
            // The socket accepts connections but never replies, so every list's load stays
            // pending. The activity is destroyed before the connections are closed, so each
            // failure arrives after the user has left.
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val bars = buttons.map { button ->
                controller.get().open(button)
                controller.get().shown<ProgressBar>(R.id.initProgressBar)
            }
            // One connection is accepted per list, and soTimeout bounds each wait at ten seconds.
            val clients = buttons.map { server.accept() }
            controller.pause().stop().destroy()
            clients.forEach { it.close() }
            bars
        }
        // Each list's initial progress bar, captured before destroy, must end GONE, and no dialog
        // may appear.
        Stub.waitFor("the failures") { bars.all { it.visibility == View.GONE } }
        assertEquals(null, Stub.dialog())
    }

    @Test
    fun loadedVideosAreResolvedAndATapOpensThePlayer() {
        val activity = start()
        activity.open(R.id.vijayButton)
        activity.waitForItems(4)
        activity.reachBottom()
        activity.waitForItems(5)
        val ids = (1..2).flatMap { Stub.videos("category/Vijay/$it") }.map { it.videoId }
        // The expected values show that every loaded video ends up in directUrls, with one that
        // cannot be resolved kept as the string "null".
        Stub.waitFor("links resolved") { YouTubeDL.directUrls.keys.containsAll(ids) }
        assertEquals("$url/media/vj0001.mp4", YouTubeDL.directUrls["vj0001"])
        assertEquals("null", YouTubeDL.directUrls["vj0005"])

        // Tapping the first row must start PlayerActivity with each field of page one's first
        // video as an extra.
        activity.list.getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        val video = Stub.videos("category/Vijay/1")[0]
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(
            listOf(video.category, video.downloadCount, video.id, video.shareCount, video.tags, video.thumb, video.title, video.videoId, video.viewCount),
            listOf("category", "downloadCount", "id", "shareCount", "tags", "thumb", "title", "videoId", "viewCount").map { intent.extras!!.get(it) }
        )
    }
}
