package net.tordalin.hotspot

import android.Manifest
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchLoadsHotspotRegistersBridgeAndStoresFcmToken() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val webView = activity.findViewById<WebView>(R.id.noonWebView)!!
        assertEquals("http://10.10.10.10", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("NOONAndroidBridge"))
        assertTrue(webView.settings.userAgentString.endsWith(" NOONHotspotApp/1.0"))
        assertTrue(
            shadowOf(activity).lastRequestedPermission.requestedPermissions
                .contains(Manifest.permission.POST_NOTIFICATIONS)
        )
        val stored = app.getSharedPreferences("noon_app_device", Context.MODE_PRIVATE)
            .getString("fcm_token", null)
        assertTrue(!stored.isNullOrBlank())
    }
}
