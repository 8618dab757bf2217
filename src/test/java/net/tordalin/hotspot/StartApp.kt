package net.tordalin.hotspot

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a launcher does, with Robolectric as the Android host, and prints what the
 * screen holds. Not part of the test suite: run it by name (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("No launcher activity in the manifest")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // This runs posted main-looper work so the printout shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle()

        val webView = activity.findViewById<WebView>(R.id.noonWebView)!!
        val progress = activity.findViewById<ProgressBar>(R.id.noonProgress)!!
        val fcmToken = app.getSharedPreferences("noon_app_device", Context.MODE_PRIVATE)
            .getString("fcm_token", null)
        println("Started ${launch.component?.className}")
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        // This is visibility at this moment only, as progress callbacks may still change it.
        println("Progress bar shown: ${progress.visibility == View.VISIBLE}")
        println("FCM token stored: ${!fcmToken.isNullOrBlank()}")
    }
}
