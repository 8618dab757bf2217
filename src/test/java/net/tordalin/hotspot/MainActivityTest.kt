/*
 * Drives MainActivity under Robolectric from its launch intent and checks the WebView it hosts:
 * the start page, the JavaScript bridge, the back button, which links stay inside or go to the
 * system, popups, the progress bar, the notification-tap auto-click chain and NOON token capture.
 * JUnit builds a new instance for each test, so every test gets its own activity and
 * VendorApiServer, and the server is closed afterwards. Posted work runs only when a test advances
 * the main looper with idle or idleFor, which lets the delay tests step time to the millisecond.
 */
package net.tordalin.hotspot

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.vendor.VendorApiServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences file the app writes fcm_token and noon_token to; tests read it to see what
     * was stored.
     */
    private val prefs = app.getSharedPreferences("noon_app_device", Context.MODE_PRIVATE)
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Built before the activity, so the port property and https routing already exist when launch
     * code makes requests.
     */
    private val server = VendorApiServer()
    /**
     * setup() runs the lifecycle through resume, and the launcher intent makes the start the same
     * as a tap on the app icon.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.noonWebView)!!
    private val web = shadowOf(webView)
    private val hotspot = "http://10.10.10.10"
    /**
     * The only https host the tests expect to stay inside the WebView besides the hotspot address.
     */
    private val support = "https://support.portal.example/home"

    // Only what the tests start counts: the launch's permission request is checked on its own.
    init {
        shadowOf(activity).clearNextStartedActivities()
    }

    /**
     * Frees the server's port; the next test's server sets the port property again.
     */
    @After
    fun stop() = server.close()

    @Test
    fun launchLoadsHotspotRegistersBridgeAndStoresFcmToken() {
        // Runs work the launch posted to the main thread, so the token callback has stored
        // fcm_token before the last assertion reads it.
        looper.idle()
        assertEquals(hotspot, web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("NOONAndroidBridge"))
        // Only the suffix is checked, because the default agent string in front of it is the
        // platform's.
        assertTrue(webView.settings.userAgentString.endsWith(" NOONHotspotApp/1.0"))
        assertTrue(
            shadowOf(activity).lastRequestedPermission.requestedPermissions
                .contains(Manifest.permission.POST_NOTIFICATIONS)
        )
        assertFalse(prefs.getString("fcm_token", null).isNullOrBlank())
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        // With history, back must call goBack once and keep the activity; without it, goBack stays
        // at 1 and the activity finishes.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun allowedHostsStayInsideAndOtherLinksGoOutside() {
        // false means the WebView loads the URL itself; true means the app took it, here by
        // starting an ACTION_VIEW intent.
        val client = web.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$hotspot/login")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request(support)))
        assertNull(shadowOf(activity).nextStartedActivity)

        // The support host over plain http is not allowed either.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://support.portal.example/")))
        assertOpenedOutside("http://support.portal.example/")
        // A link with no host, such as a phone link, goes to the system too.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+15550100")))
        assertOpenedOutside("tel:+15550100")
        // The WebView still shows the start page, so neither outside link was loaded inside.
        assertEquals(hotspot, web.lastLoadedUrl)

        // A recreated screen, after a rotation, shows the page it had.
        web.pushEntryToHistory(support)
        // recreate() builds a new activity and WebView, so the new view is looked up through
        // controller.get(); it must show the last history entry, not the start page.
        controller.recreate()
        assertEquals(support, shadowOf(controller.get().findViewById<WebView>(R.id.noonWebView)).lastLoadedUrl)
    }

    @Test
    fun popupIsRoutedIntoTheWebViewOrOutside() {
        // onCreateWindow must put a WebView into this transport; the message's target is the main
        // looper, and true means the popup was accepted.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(web.webChromeClient.onCreateWindow(webView, false, true, message))
        val popupClient = shadowOf(transport.webView).webViewClient

        // An allowed URL opened in the popup is loaded into the main WebView, and true stops the
        // popup from loading it itself.
        assertTrue(popupClient.shouldOverrideUrlLoading(transport.webView, request(support)))
        assertEquals(support, web.lastLoadedUrl)
        // A page the popup starts loading without passing through shouldOverrideUrlLoading is
        // still sent to the system.
        popupClient.onPageStarted(transport.webView, "https://other.example/", null)
        assertOpenedOutside("https://other.example/")
        popupClient.shouldOverrideUrlLoading(transport.webView, request("mailto:help@portal.example"))
        assertOpenedOutside("mailto:help@portal.example")
        assertEquals(support, web.lastLoadedUrl)
    }

    @Test
    fun progressBarShowsWhileLoadingAndHidesAt100() {
        val progress = activity.findViewById<ProgressBar>(R.id.noonProgress)!!
        // At 40 the bar is shown with that value; at 100 it is GONE, which also frees its layout
        // space.
        web.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, progress.progress)
        assertEquals(View.VISIBLE, progress.visibility)
        web.webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun notificationTapReloadsHotspotThenAutoClicksWithRetries() {
        // A numeric notification_id makes the service post under that id, so the tap intent can be
        // read back from notification 7.
        val push = Bundle().apply { putString("notification_id", "7") }
        Robolectric.setupService(NoonFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(push))
        val tap = shadowOf(shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            .getNotification(7).contentIntent).savedIntent
        // Moving away from the start page first makes the reload on tap visible.
        webView.loadUrl(support)
        // newIntent hands the tap to the running activity, which must load the hotspot page again.
        controller.newIntent(tap)
        assertEquals(hotspot, web.lastLoadedUrl)

        // The finished hotspot page starts the chain after 700 ms: nothing is evaluated at 699 ms,
        // the first script runs at 700.
        web.webViewClient.onPageFinished(webView, hotspot)
        looper.idleFor(Duration.ofMillis(699))
        assertNull(web.lastEvaluatedJavascriptCallback)
        looper.idleFor(Duration.ofMillis(1))
        // Each "safe_target_not_found" reply schedules the next try 1200 ms later, so the callback
        // must be unchanged at 1199 ms and replaced at 1200. The loop stops once no new try
        // follows; stopping at 6 means six tries, the first and five retries, and a chain that
        // never stopped would end the loop at 7 and fail.
        var attempts = 1
        while (attempts <= 6) {
            val callback = web.lastEvaluatedJavascriptCallback
            callback.onReceiveValue("\"safe_target_not_found\"")
            looper.idleFor(Duration.ofMillis(1199))
            assertSame(callback, web.lastEvaluatedJavascriptCallback)
            looper.idleFor(Duration.ofMillis(1))
            if (callback === web.lastEvaluatedJavascriptCallback) break
            attempts++
        }
        assertEquals(6, attempts)
        assertTrue(web.lastEvaluatedJavascript.contains("requestNoonAccess"))

        // A clicked result ends the chain at once.
        controller.newIntent(Intent("OPEN_NOON"))
        web.webViewClient.onPageFinished(webView, hotspot)
        looper.idleFor(Duration.ofMillis(700))
        val clicked = web.lastEvaluatedJavascriptCallback
        // A clicked: reply must stop the chain, so ten seconds later no new script has been
        // evaluated.
        clicked.onReceiveValue("\"clicked:#noonHomeBtn\"")
        looper.idleFor(Duration.ofSeconds(10))
        assertSame(clicked, web.lastEvaluatedJavascriptCallback)
    }

    @Test
    fun noonTokenIsCapturedFromSupportUrlAndBridgeOnlyOnSupportHost() {
        // "short-token" is too short to be stored, while the 20-character "url-token-0123456789"
        // is kept; on the support page the app also injects a script that refers to openInsideApp.
        web.webViewClient.onPageFinished(webView, "$support?t=short-token")
        assertNull(prefs.getString("noon_token", null))
        web.webViewClient.onPageFinished(webView, "$support?t=url-token-0123456789")
        assertEquals("url-token-0123456789", prefs.getString("noon_token", null))
        assertTrue(web.lastEvaluatedJavascript.contains("openInsideApp"))

        val bridge = web.getJavascriptInterface("NOONAndroidBridge") as MainActivity.NoonAppBridge
        // The WebView is still on the start page, so the bridge ignores this token; after loading
        // the support page it accepts one and trims its spaces.
        bridge.receiveNoonToken("  hotspot-token-0123456789 ")
        assertEquals("url-token-0123456789", prefs.getString("noon_token", null))
        webView.loadUrl(support)
        bridge.receiveNoonToken("  bridge-token-0123456789 ")
        assertEquals("bridge-token-0123456789", prefs.getString("noon_token", null))
    }

    @Test
    fun bridgeOpensAllowedUrlsInsideAndIgnoresOthers() {
        val bridge = web.getJavascriptInterface("NOONAndroidBridge") as MainActivity.NoonAppBridge
        // A foreign host neither loads nor starts another app; an allowed URL is trimmed and
        // loaded.
        bridge.openInsideApp("https://other.example/")
        assertEquals(hotspot, web.lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
        bridge.openInsideApp(" $hotspot/status ")
        assertEquals("$hotspot/status", web.lastLoadedUrl)
    }

    /**
     * Takes the next started activity off the queue, so each check sees its own intent; if none
     * was started, started is null and the check throws.
     */
    private fun assertOpenedOutside(url: String) {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
    }

    /**
     * A main-frame GET with a user gesture; only the URL differs from call to call.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
