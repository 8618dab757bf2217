package net.tordalin.hotspot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Owns the WebView and the auto-open state. All WebView calls are made on the main thread: bridge
 * callbacks hop there through runOnUiThread, and delayed work goes through mainHandler.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Tag shared by every Log call in this class.
         */
        private const val TAG = "NOONHotspot"
        /**
         * Request code passed to requestPermissions when asking for the notification permission.
         */
        private const val REQUEST_POST_NOTIFICATIONS = 1001
    }

    /**
     * Assigned in onCreate before any use. onNewIntent checks isInitialized before touching it.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    /**
     * Set to true by resolveLaunchUrlFromIntent for a notification intent. It is cleared when a
     * click succeeds or after six failed attempts. While it is true, every finished hotspot page
     * schedules another attempt.
     */
    private var autoOpenNoonHomeAfterHotspot = false
    /**
     * Number of click attempts in the current auto-open run. It is reset to 0 when a run starts,
     * succeeds or gives up.
     */
    private var autoOpenAttempts = 0

    /**
     * Every launch path loads this URL, whatever the intent carries.
     */
    private val startUrl = "http://10.10.10.10"
    /**
     * Main-looper handler, so delayed click scripts and popup-view destroys run on the UI thread.
     * onDestroy clears it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.noonWebView)
        progressBar = findViewById(R.id.noonProgress)

        // The permission request and the FCM fetch do not block. configureWebView must run before
        // the first loadUrl so the clients and the bridge are in place for the first page.
        requestNotificationPermissionIfNeeded()
        fetchAndSaveFirebaseToken()
        configureWebView()

        // On recreation the WebView's saved state is restored; the launch URL loads when there is
        // none.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            // Besides returning startUrl, this starts a fresh auto-open run when the launch intent
            // came from a notification.
            val launchUrl = resolveLaunchUrlFromIntent(intent)
            webView.loadUrl(launchUrl)
        }

        // Back walks the WebView history first and closes the activity only when there is nothing
        // to go back to.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history that onCreate hands to restoreState on recreation.
        webView.saveState(outState)
    }

    override fun onDestroy() {
        // Pending auto-open attempts must not run on a finished screen.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see the newly tapped notification.
        setIntent(intent)

        // Reloading the hotspot page here means its onPageFinished will start the auto-open
        // attempts if the flag was just set.
        val launchUrl = resolveLaunchUrlFromIntent(intent)

        Log.d(TAG, "onNewIntent launchUrl=$launchUrl autoOpen=$autoOpenNoonHomeAfterHotspot")

        if (::webView.isInitialized) {
            webView.loadUrl(launchUrl)
        }
    }

    /**
     * Always returns startUrl. Its only other effect is to arm auto-open, with the attempt count
     * back at 0, when the intent looks like a notification tap.
     */
    private fun resolveLaunchUrlFromIntent(intent: Intent?): String {
        if (isNoonNotificationIntent(intent)) {
            autoOpenNoonHomeAfterHotspot = true
            autoOpenAttempts = 0
            Log.d(
                TAG,
                "Notification tap detected: opening hotspot first, then safe NOON Home auto-click"
            )
        }

        // NOTE:
        // link_url may exist in notification payload, but we always start on the hotspot
        // page first. The NOON Home card/button is only clicked automatically
        // after the hotspot page has loaded.
        return startUrl
    }

    /**
     * Worked cases: an intent with action OPEN_NOON returns true without looking at extras. One
     * whose only extra is google.message_id also returns true. An intent with no extras returns
     * false.
     */
    private fun isNoonNotificationIntent(intent: Intent?): Boolean {
        if (intent == null) return false

        if ("OPEN_NOON" == intent.action) {
            return true
        }

        val extras = intent.extras ?: return false

        // The presence of any one key is enough, and no values are read.
        return extras.containsKey("link_url") ||
                extras.containsKey("notification_id") ||
                extras.containsKey("related_type") ||
                extras.containsKey("related_id") ||
                extras.containsKey("notification_type") ||
                extras.containsKey("priority") ||
                extras.containsKey("phone") ||
                extras.containsKey("google.message_id") ||
                extras.containsKey("gcm.notification.title")
    }

    /**
     * Cookies, the JS bridge, settings and both clients are set up here. Loading must not start
     * before this runs.
     */
    private fun configureWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Exposes NoonAppBridge to page scripts as window.NOONAndroidBridge. The injected token
        // and link scripts call receiveNoonToken and openInsideApp through this name.
        webView.addJavascriptInterface(NoonAppBridge(), "NOONAndroidBridge")

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows supported, window.open and target _blank links reach
            // onCreateWindow below instead of replacing the current page.
            setSupportMultipleWindows(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends NOONHotspotApp/1.0 to the default user agent rather than replacing it.
            userAgentString = "$userAgentString NOONHotspotApp/1.0"
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar is hidden once progress reaches 100 and shown for any lower value.
                progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            // Popups are never shown. The WebView gets a hidden throwaway view whose first URL is
            // caught and routed through openAllowedUrlInsideApp, which loads it in the main view
            // or hands it to the system.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Returning false declines the popup when the message carries no transport.
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false

                val tempWebView = WebView(this@MainActivity).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        @Deprecated("Deprecated in Java")
                        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                            val uri = url?.let { Uri.parse(it) } ?: return true
                            openAllowedUrlInsideApp(uri)
                            // Destroy is posted rather than called inline, so the view is torn
                            // down after this callback returns.
                            view?.let { mainHandler.post(it::destroy) }
                            // True stops the throwaway view from loading the URL itself.
                            return true
                        }

                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            request?.url?.let { openAllowedUrlInsideApp(it) }
                            view?.let { mainHandler.post(it::destroy) }
                            return true
                        }

                        // Some popups start loading without a shouldOverrideUrlLoading call, so
                        // the first page start is rerouted as well. The throwaway view is never
                        // attached, and it is destroyed once its URL is routed.
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            val uri = url?.let { Uri.parse(it) } ?: return
                            openAllowedUrlInsideApp(uri)
                            view?.let { mainHandler.post(it::destroy) }
                        }
                    }
                }

                // Handing over the view and sending the message completes the popup handshake.
                // After that, the throwaway view starts loading and its client callbacks fire.
                transport.webView = tempWebView
                resultMsg?.sendToTarget()
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            // Order on each finished page: flush cookies to storage, read a token from the URL,
            // run the storage-token script, rewrite hotspot links, then possibly schedule an
            // auto-open attempt. The three helpers return early unless the page is on the portal
            // host.
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                CookieManager.getInstance().flush()

                captureNoonTokenFromUrl(url)
                injectNoonTokenBridge(url)
                injectHotspotLinkInterceptor(url)

                if (autoOpenNoonHomeAfterHotspot && isHotspotUrl(url)) {
                    scheduleAutoOpenNoonHome()
                }

                super.onPageFinished(view, url)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A null URL returns false, so the WebView handles it itself.
                val uri = url?.let { Uri.parse(it) } ?: return false
                return handleNavigation(uri)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // The newer overload takes the same route as the deprecated one through
                // handleNavigation.
                val uri = request?.url ?: return false
                return handleNavigation(uri)
            }
        }
    }

    private fun isHotspotUrl(urlString: String?): Boolean {
        if (urlString == null) return false
        return try {
            val uri = Uri.parse(urlString)
            uri.scheme == "http" && uri.host == "10.10.10.10"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Timing: attempt 1 runs 700 ms after the call. Each failed result schedules the next attempt
     * 1200 ms later, so attempts 2 to 6 follow, the sixth about 6.7 s after the first call plus
     * script time. The call after the sixth failure logs an error and resets the state instead of
     * scheduling.
     */
    private fun scheduleAutoOpenNoonHome() {
        if (!autoOpenNoonHomeAfterHotspot) return

        if (autoOpenAttempts >= 6) {
            Log.e(TAG, "NOON Home safe auto-click failed after max attempts")
            autoOpenNoonHomeAfterHotspot = false
            autoOpenAttempts = 0
            return
        }

        // The count goes up when an attempt is scheduled, not when it runs, so the log in the
        // callback shows the attempt's own number.
        autoOpenAttempts++

        val delay = if (autoOpenAttempts == 1) 700L else 1200L

        mainHandler.postDelayed(
            { injectNoonHomeButtonClick() },
            delay
        )
    }

    /**
     * The flag is checked again because a success or give-up may have cleared it during the delay.
     */
    private fun injectNoonHomeButtonClick() {
        if (!autoOpenNoonHomeAfterHotspot) return

        // The script tries the selectors in order and clicks the first visible element whose id,
        // data attribute, onclick text or href matches its allow-list. If none is found, it calls
        // window.requestNoonAccess when that function exists. Otherwise it returns a status
        // string. The visible check counts an element as hidden only for display none, visibility
        // hidden or opacity 0.
        val js = """
            (function() {
                try {
                    function visible(el) {
                        if (!el) return false;
                        var style = window.getComputedStyle(el);
                        if (!style) return true;
                        if (style.display === 'none' || style.visibility === 'hidden' || style.opacity === '0') return false;
                        return true;
                    }

                    function safeClick(el, reason) {
                        if (!el || !visible(el)) return null;

                        var href = (el.getAttribute('href') || '').toLowerCase();
                        var onclick = (el.getAttribute('onclick') || '').toLowerCase();
                        var id = (el.id || '').toLowerCase();
                        var action = (el.getAttribute('data-action') || '').toLowerCase();
                        var noonHome = (el.getAttribute('data-noon-home') || '').toLowerCase();

                        var safe =
                            id === 'noonhomebtn' ||
                            id === 'noon-home-btn' ||
                            id === 'opennoonhome' ||
                            action === 'noon-home' ||
                            noonHome === '1' ||
                            onclick.indexOf('requestnoonaccess') >= 0 ||
                            href.indexOf('support.portal.example') >= 0;

                        if (!safe) return null;

                        el.click();
                        return 'clicked:' + reason;
                    }

                    var selectors = [
                        '#noonHomeBtn',
                        '#noon-home-btn',
                        '#openNoonHome',
                        '[data-noon-home="1"]',
                        '[data-action="noon-home"]',
                        'button[onclick*="requestNoonAccess"]',
                        'a[onclick*="requestNoonAccess"]',
                        'a[href*="support.portal.example"]'
                    ];

                    for (var i = 0; i < selectors.length; i++) {
                        var el = document.querySelector(selectors[i]);
                        var r = safeClick(el, selectors[i]);
                        if (r) return r;
                    }

                    if (typeof window.requestNoonAccess === 'function') {
                        window.requestNoonAccess();
                        return 'called:requestNoonAccess';
                    }

                    return 'safe_target_not_found';
                } catch (e) {
                    return 'error:' + e.message;
                }
            })();
        """.trimIndent()

        // evaluateJavascript passes the return value as a JSON string, such as
        // "\"clicked:#noonHomeBtn\"" with quotes. That is why the check below uses contains rather
        // than equality.
        webView.evaluateJavascript(js) { result ->
            Log.d(TAG, "NOON Home safe auto-click attempt=$autoOpenAttempts result=$result")

            // Null, safe_target_not_found and error results all count as failures and lead to a
            // retry.
            val ok = result != null && (
                result.contains("clicked", true) ||
                result.contains("called:requestNoonAccess", true)
            )

            if (ok) {
                autoOpenNoonHomeAfterHotspot = false
                autoOpenAttempts = 0
            } else {
                // Retry until the attempt limit is reached.
                scheduleAutoOpenNoonHome()
            }
        }
    }

    /**
     * Called from the popup client. Allowed http hotspot or https portal URLs load in the main
     * WebView, and any other URL with a scheme goes to an ACTION_VIEW intent. A URI without a
     * scheme is dropped here, unlike in handleNavigation. A failed start, such as no app for the
     * link, is only logged.
     */
    fun openAllowedUrlInsideApp(uri: Uri) {
        val scheme = uri.scheme ?: return
        val host = uri.host

        val allow = (scheme == "http" && host == "10.10.10.10") ||
                (scheme == "https" && host == "support.portal.example")

        if (allow) {
            webView.loadUrl(uri.toString())
            return
        }

        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            Log.e(TAG, "Unable to open popup/external URL: $uri", e)
        }
    }

    /**
     * Returns false to let the WebView load an allowed URL. Returns true once the URL has been
     * handed to the system, even if that failed, so the WebView never loads it. For example, the
     * portal host over https gives false, while the same host over http is sent outside and gives
     * true.
     */
    private fun handleNavigation(uri: Uri): Boolean {
        // A URI with no scheme is not intercepted and the WebView handles it as usual. One with no
        // host, such as a phone or mail link, goes to the system.
        val scheme = uri.scheme ?: return false
        val host = uri.host

        val allow =
            (scheme == "http" && host == "10.10.10.10") ||
                    (scheme == "https" && host == "support.portal.example")

        if (allow) return false

        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            Log.e(TAG, "Unable to open external URL: $uri", e)
        }

        return true
    }

    /**
     * Runs only for https portal URLs. The first of t, token and noon_token that is present is
     * used, and it is kept only when it has at least 16 characters. Parse errors are logged, not
     * thrown.
     */
    private fun captureNoonTokenFromUrl(urlString: String?) {
        if (urlString == null) return

        try {
            val uri = Uri.parse(urlString)
            if (uri.scheme != "https" || uri.host != "support.portal.example") return

            val token =
                uri.getQueryParameter("t")
                    ?: uri.getQueryParameter("token")
                    ?: uri.getQueryParameter("noon_token")

            if (!token.isNullOrBlank() && token.length >= 16) {
                Log.d(TAG, "Captured NOON token from URL length=${token.length}")
                NoonDeviceRegistrar.saveNoonToken(applicationContext, token)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to capture NOON token from URL", e)
        }
    }

    /**
     * Parsing failures and null URLs end the method quietly. The script runs only on https portal
     * pages.
     */
    private fun injectNoonTokenBridge(urlString: String?) {
        val uri = try {
            if (urlString != null) Uri.parse(urlString) else null
        } catch (_: Exception) {
            null
        } ?: return

        if (uri.scheme != "https" || uri.host != "support.portal.example") return

        // Lookup order: window.noonToken, then window.noonAccessToken, then the listed keys in
        // localStorage, then the same keys in sessionStorage. Storage values need at least 16
        // characters, but the window globals take any length. receiveNoonToken applies its own
        // length check.
        val js = """
            (function() {
                try {
                    var keys = [
                        'noon_token',
                        'noon_home_token',
                        'noonAccessToken',
                        'noon_access_token',
                        'token',
                        't'
                    ];

                    var found = '';

                    if (window.noonToken) found = window.noonToken;
                    if (!found && window.noonAccessToken) found = window.noonAccessToken;

                    if (!found && window.localStorage) {
                        for (var i = 0; i < keys.length; i++) {
                            var v = localStorage.getItem(keys[i]);
                            if (v && v.length >= 16) {
                                found = v;
                                break;
                            }
                        }
                    }

                    if (!found && window.sessionStorage) {
                        for (var j = 0; j < keys.length; j++) {
                            var s = sessionStorage.getItem(keys[j]);
                            if (s && s.length >= 16) {
                                found = s;
                                break;
                            }
                        }
                    }

                    if (found && window.NOONAndroidBridge) {
                        window.NOONAndroidBridge.receiveNoonToken(String(found));
                    }
                } catch (e) {}
            })();
        """.trimIndent()

        // No callback is given because nothing reads the result.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Only on portal pages, this rewrites links, buttons and role=button elements that point at
     * the hotspot. It matches them by label text, including two Arabic phrases, by an href
     * starting with the hotspot address, or by data-noon-hotspot="1". Each matched element gets a
     * replacement onclick that opens the hotspot through the bridge, or through location when the
     * bridge is absent.
     */
    private fun injectHotspotLinkInterceptor(urlString: String?) {
        val uri = try {
            if (urlString != null) Uri.parse(urlString) else null
        } catch (_: Exception) {
            null
        } ?: return

        if (uri.scheme != "https" || uri.host != "support.portal.example") return

        val js = """
            (function() {
                try {
                    function isHotspotUrl(url) {
                        if (!url) return false;
                        url = String(url).trim();
                        return url.indexOf('http://10.10.10.10') === 0 ||
                               url.indexOf('https://10.10.10.10') === 0;
                    }

                    function openHotspot(url) {
                        url = url || 'http://10.10.10.10';
                        if (window.NOONAndroidBridge && window.NOONAndroidBridge.openInsideApp) {
                            window.NOONAndroidBridge.openInsideApp(url);
                        } else {
                            window.location.href = url;
                        }
                    }

                    var links = document.querySelectorAll('a[href], button, [role="button"]');

                    for (var i = 0; i < links.length; i++) {
                        var el = links[i];

                        var href = el.getAttribute('href') || '';
                        var text = (
                            el.innerText ||
                            el.value ||
                            el.getAttribute('aria-label') ||
                            el.getAttribute('title') ||
                            ''
                        ).toLowerCase();

                        var isGeneral =
                            text.indexOf('general page') >= 0 ||
                            text.indexOf('public page') >= 0 ||
                            text.indexOf('الصفحة العامة') >= 0 ||
                            text.indexOf('الهوتسبوت') >= 0 ||
                            isHotspotUrl(href) ||
                            el.getAttribute('data-noon-hotspot') === '1';

                        if (isGeneral) {
                            el.setAttribute('target', '_self');
                            el.removeAttribute('rel');

                            el.onclick = function(e) {
                                if (e) {
                                    e.preventDefault();
                                    e.stopPropagation();
                                }

                                var targetUrl = this.getAttribute('href') || 'http://10.10.10.10';

                                if (!isHotspotUrl(targetUrl)) {
                                    targetUrl = 'http://10.10.10.10';
                                }

                                openHotspot(targetUrl);
                                return false;
                            };
                        }
                    }

                    return 'hotspot_links_intercepted';
                } catch (e) {
                    return 'hotspot_interceptor_error:' + e.message;
                }
            })();
        """.trimIndent()

        // The result string is only logged.
        webView.evaluateJavascript(js) { result ->
            Log.d(TAG, "Hotspot link interceptor result=$result")
        }
    }

    /**
     * Runs without blocking. The listener fires later, logs failures and saves only a non-blank
     * token.
     */
    private fun fetchAndSaveFirebaseToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e(TAG, "FCM token fetch failed", task.exception)
                return@addOnCompleteListener
            }

            val token = task.result
            Log.d(TAG, "FCM token received length=${token?.length ?: 0}")

            if (!token.isNullOrBlank()) {
                NoonDeviceRegistrar.saveFcmToken(applicationContext, token)
            }
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested on
     * older versions or when it is already granted.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_POST_NOTIFICATIONS
                )
            }
        }
    }

    /**
     * Inner class so its methods can reach webView and the activity. Methods called from
     * JavaScript do not run on the UI thread, so each hops there before reading or loading the
     * WebView.
     */
    inner class NoonAppBridge {

        @JavascriptInterface
        fun receiveNoonToken(token: String?) {
            // A null or blank token becomes empty and is rejected together with any trimmed token
            // under 16 characters, before any thread hop.
            val t = token?.trim().orEmpty()
            if (t.length < 16) return

            runOnUiThread {
                try {
                    val currentUrl = webView.url
                    val currentUri = currentUrl?.let { Uri.parse(it) }
                    val scheme = currentUri?.scheme.orEmpty()
                    val host = currentUri?.host.orEmpty()

                    // The current page is checked on the UI thread when the task runs. A token is
                    // saved only while the WebView is on the https portal host.
                    if (scheme != "https" || host != "support.portal.example") return@runOnUiThread

                    Log.d(TAG, "Captured NOON token from JS bridge length=${t.length}")
                    NoonDeviceRegistrar.saveNoonToken(applicationContext, t)
                } catch (e: Exception) {
                    Log.e(TAG, "Bridge token handling failed", e)
                }
            }
        }

        @JavascriptInterface
        fun openInsideApp(url: String?) {
            // Blank input parses to a URI without a scheme and is dropped below.
            val target = url?.trim().orEmpty()

            runOnUiThread {
                try {
                    val uri = Uri.parse(target)
                    val scheme = uri.scheme ?: return@runOnUiThread
                    val host = uri.host ?: return@runOnUiThread

                    val allow =
                        (scheme == "http" && host == "10.10.10.10") ||
                                (scheme == "https" && host == "support.portal.example")

                    // A URL outside the two allowed origins is silently ignored. Unlike
                    // openAllowedUrlInsideApp, it is never handed to the system.
                    if (allow) {
                        Log.d(TAG, "JS bridge opening inside app: $target")
                        webView.loadUrl(target)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "openInsideApp failed for url=$target", e)
                }
            }
        }
    }
}
