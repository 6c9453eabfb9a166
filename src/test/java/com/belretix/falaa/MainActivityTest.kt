/*
 * Drives MainActivity under Robolectric and checks, through shadows, what it loads, shows and
 * starts: the WebView's pages, the drawer items, back handling, the offline alert and the banner
 * advert. Each test reads the lazily built activity, so the activity is created on first use
 * inside that test, after any setup the test did before touching it. Drawer actions go through
 * select, which fires the menu item and then settle, because the drawer's closing slide runs only
 * as the main looper is driven. The advert tests start a separate local HTTP server process and
 * point the JVM's http proxy properties at it, polling until the banner arrives or is hidden.
 */
package com.belretix.falaa

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test instance per method, so every test gets its own activity; setup()
     * takes it through create, start, resume and visible before get() returns.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val web by lazy { activity.findViewById<WebView>(R.id.BettingTipSiteWebView) }
    private val drawer by lazy { activity.findViewById<DrawerLayout>(R.id.drawer_layout) }

    private fun select(item: Int) {
        // Flags 0 dispatch the item to the menu's callback as a tap would.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        settle()
    }

    // lets the drawer's slide run to its end
    private fun settle() {
        // Robolectric's main looper is paused by default, so posted and delayed work runs only
        // when idled here; computeScroll advances the drawer's settling slide, and the second idle
        // runs what that step posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsOnlineShowingProgressUntilTheHomePageFinishes() {
        val progress = activity.findViewById<View>(R.id.TheProgressBars)
        // These read what onCreate left behind: the fullscreen bit in the window flags, the
        // fade-in given to overridePendingTransition, and the toolbar's navigation icon.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(R.anim.fadein, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon)
        // A throwaway PopupMenu supplies an empty Menu so onCreateOptionsMenu can be called
        // directly; true means the menu is shown.
        assertTrue(activity.onCreateOptionsMenu(PopupMenu(activity, web).menu))
        assertEquals(Config.BettingTipHome, shadowOf(web).lastLoadedUrl)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), listOf(web.visibility, progress.visibility))
        // Called by hand because Robolectric's WebView loads nothing and so never reports a
        // finished page.
        web.webViewClient.onPageFinished(web, Config.BettingTipHome)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(web.visibility, progress.visibility))
    }

    @Test
    fun startsOfflineWithTheNoInternetAlert() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Done before the lazy activity is first read, so onCreate already sees no connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        // Reading web here creates the activity; offline it is expected to load no URL at all.
        assertNull(shadowOf(web).lastLoadedUrl)
        val alert = ShadowDialog.getLatestDialog()
        assertTrue(alert.isShowing)
        // The title is found by AppCompat's alertTitle id, so this expects an AppCompat alert
        // dialog.
        assertEquals("No Internet Connection", alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
    }

    @Test
    fun drawerItemsLoadTheirPagesAndCloseTheDrawer() {
        // Home comes last: setup already loaded it, so only after other items does its assertion
        // show a fresh load.
        mapOf(
            R.id.nav_fixtures to Config.BettingTipFixtures, R.id.nav_head2head to Config.BettingTipH2H,
            R.id.nav_leagues to Config.BettingTipLeagues, R.id.nav_home to Config.BettingTipHome
        ).forEach { (item, url) ->
            drawer.openDrawer(START, false)
            select(item)
            assertEquals(url, shadowOf(web).lastLoadedUrl)
            assertFalse(drawer.isDrawerOpen(START))
        }
    }

    @Test
    fun rateOpensTheStoreAppElseThePlayStorePage() {
        select(R.id.nav_rate)
        // Robolectric records started intents even when nothing resolves them, so the market link
        // is seen first.
        assertEquals("market://details?id=com.belretix.falaa", shadowOf(activity).nextStartedActivity.dataString)
        val page = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.belretix.falaa"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(page, browser)
        // Now startActivity throws ActivityNotFoundException for intents nothing resolves, so the
        // market intent fails and the activity is expected to fall back to the web page, which the
        // added ResolveInfo makes resolvable.
        shadowOf(activity.application).checkActivities(true)
        select(R.id.nav_rate)
        assertEquals(page.dataString, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun shareOffersTheStoreLinkInAChooser() {
        select(R.id.nav_share)
        // Intent.createChooser puts the title in EXTRA_TITLE and the wrapped intent in
        // EXTRA_INTENT, which the next lines read.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Share This App", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // This typed overload exists only from API 33, so the test must run at SDK 33 or later.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), listOf(send.action, send.type))
        assertEquals(Config.OnPlayStore, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun backClosesTheDrawerElseGoesBackInTheWebViewElseLeaves() {
        // Two history entries make canGoBack true exactly once.
        shadowOf(web).pushEntryToHistory(Config.BettingTipHome)
        shadowOf(web).pushEntryToHistory(Config.BettingTipLeagues)
        drawer.openDrawer(START, false)
        // First press: the drawer is open, so it only closes and goBack stays uncalled.
        activity.onBackPressed()
        settle()
        assertFalse(drawer.isDrawerOpen(START))
        assertEquals(0, shadowOf(web).goBackInvocations)
        activity.onBackPressed()
        assertEquals(Config.BettingTipHome, web.originalUrl)
        // With one entry left canGoBack is false, so this press is expected to finish the
        // activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksToBetwayOr404GoHomeAndOthersLoadInPlace() {
        val other = "https://www.tips-site.example/appfiles/match/1/"
        // True means the activity's client handled the link itself, here by loading it into the
        // same WebView.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, other))
        assertEquals(other, shadowOf(web).lastLoadedUrl)
        // Both are expected to send the WebView home: the host written in capitals shows the match
        // ignores case, and the 404 link differs from the one above only by its ending.
        for (link in listOf("https://www.BETWAY.example/offer", other + "404")) {
            web.webViewClient.shouldOverrideUrlLoading(web, link)
            assertEquals(Config.BettingTipHome, shadowOf(web).lastLoadedUrl)
        }
    }

    @Test
    fun closeButtonHidesTheAdvert() {
        val holder = activity.findViewById<ViewGroup>(R.id.advertholder)
        // Child 1 of the holder is taken as the close button, so reordering that layout breaks
        // this test.
        holder.getChildAt(1).performClick()
        assertEquals(View.GONE, holder.visibility)
    }

    private fun within10Seconds(done: () -> Boolean) {
        // Ten seconds in nanoseconds; the literal exceeds Int, so Kotlin makes it a Long. The loop
        // returns whether or not done came true, leaving the callers' asserts to catch a timeout.
        val end = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < end) Thread.sleep(50)
    }

    // starts stubs/AdServer.java and reaches it through the JVM's http proxy properties
    private fun startWithAdServer(show: Boolean, done: (ImageView) -> Boolean): MainActivity {
        // Port 0 asks the OS for a free port, released on close so the server process can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val java = System.getProperty("java.home") + "/bin/java"
        // Launched as a single-file Java program with port, show flag and click URL, so the
        // working directory must be the project root.
        val server = ProcessBuilder(java, "stubs/AdServer.java", "$port", "$show", "https://shop.example/").start()
        try {
            // The process starts before it listens, so this waits until a connection is accepted.
            within10Seconds { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", "$port")
            val started = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Each poll idles the main looper so work posted from the background load runs before
            // done looks at the image.
            within10Seconds { shadowOf(Looper.getMainLooper()).idle(); done(started.findViewById(R.id.BannerAdvertImage)) }
            return started
        } finally {
            // Clearing the host alone turns the proxy off, since the port is used only with a host
            // set.
            server.destroy()
            System.clearProperty("http.proxyHost")
        }
    }

    @Test
    fun bannerAdvertShowsAsTheServerSaysAndATapOpensItsClickUrl() {
        val shown = startWithAdServer(true) { it.drawable != null }
        val image = shown.findViewById<ImageView>(R.id.BannerAdvertImage)
        assertNotNull(image.drawable)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(shown.findViewById<View>(R.id.advertholder).visibility, image.visibility))
        image.performClick()
        assertEquals("https://shop.example/", shadowOf(shown).nextStartedActivity.dataString)

        val hidden = startWithAdServer(false) { it.visibility == View.GONE }
        val hiddenViews = listOf(R.id.advertholder, R.id.BannerAdvertImage).map { hidden.findViewById<View>(it).visibility }
        // With show false the image is expected GONE but its holder only INVISIBLE.
        assertEquals(listOf(View.INVISIBLE, View.GONE), hiddenViews)
    }
}
