/*
 * Checks NoonDeviceRegistrar, which joins the saved NOON and FCM tokens into a pair and posts them
 * to the register endpoint off the main thread, so the tests poll with waitFor until the server or
 * the log shows the outcome. The pair is written to last_success_pair only after an ok reply, and
 * a save that repeats the written pair is logged as already registered and sends nothing. An error
 * reply leaves nothing written, so the next save of the same token sends again.
 */
package net.tordalin.hotspot

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import stubs.vendor.VendorApiServer

@RunWith(RobolectricTestRunner::class)
class NoonDeviceRegistrarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("noon_app_device", Context.MODE_PRIVATE)
    private val server = VendorApiServer()
    private val noonToken = "noon-token-0123456789abcdef"
    private val fcmToken = "fcm-instance-0123456789:APA91b-first"

    @After
    fun stop() = server.close()

    @Test
    fun bothTokensRegisterTheDeviceOncePerPair() {
        NoonDeviceRegistrar.saveFcmToken(app, fcmToken)
        NoonDeviceRegistrar.saveNoonToken(app, noonToken)
        // The request is made on another thread, so the test waits until the pair has been
        // written.
        waitFor { prefs.getString("last_success_pair", null) != null }

        // The server keys devices by the form's token field, which must hold the NOON token;
        // getValue throws if no device was registered.
        val form = server.devices.getValue(noonToken)
        assertEquals(noonToken, form["t"])
        assertEquals(fcmToken, form["device_token"])
        assertEquals("android", form["platform"])
        assertEquals("1.0", form["app_version"])
        // The written pair is "noonToken|fcmToken".
        assertEquals("$noonToken|$fcmToken", prefs.getString("last_success_pair", null))

        NoonDeviceRegistrar.saveNoonToken(app, noonToken)
        NoonDeviceRegistrar.saveFcmToken(app, fcmToken)
        // Both saves repeat the written pair: two skip log lines and still one request.
        val skipped = ShadowLog.getLogsForTag("NOONDeviceRegister").count { it.msg.contains("already registered") }
        assertEquals(2, skipped)
        assertEquals(1, server.requests.get())

        // A refreshed token that starts like the old one is a new pair.
        val refreshed = "fcm-instance-0123456789:APA91b-second"
        NoonDeviceRegistrar.saveFcmToken(app, refreshed)
        waitFor { server.devices.getValue(noonToken)["device_token"] == refreshed }
    }

    @Test
    fun errorReplyIsNotRecordedSoTheNextSaveRetries() {
        // An empty device name makes the server answer {"status":"error"}.
        ShadowBuild.setManufacturer("")
        ShadowBuild.setModel("")
        NoonDeviceRegistrar.saveFcmToken(app, "fcm-token-1")
        NoonDeviceRegistrar.saveNoonToken(app, noonToken)
        // An error reply changes nothing on the server, so the failure log line is what the test
        // waits for.
        waitFor { ShadowLog.getLogsForTag("NOONDeviceRegister").any { it.msg.contains("failed") } }

        assertNull(prefs.getString("last_success_pair", null))
        assertEquals(0, server.devices.size)
        // No pair was written, so saving the same token again must send a second request.
        NoonDeviceRegistrar.saveFcmToken(app, "fcm-token-1")
        waitFor { server.requests.get() == 2 }
    }
}

/** Waits up to ten seconds for work that the app does on its own threads. */
fun waitFor(condition: () -> Boolean) {
    // The deadline is ten seconds in nanoTime; the condition is checked before any sleep, and
    // check throws IllegalStateException once time runs out.
    val deadline = System.nanoTime() + 10_000_000_000L
    while (!condition()) {
        check(System.nanoTime() < deadline) { "Timed out" }
        Thread.sleep(20)
    }
}
