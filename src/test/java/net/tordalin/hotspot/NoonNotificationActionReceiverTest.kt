/*
 * Runs NoonNotificationActionReceiver from start to end: a ticket notification's button, or a
 * hand-built broadcast, makes the receiver call the help-desk action URL and replace the
 * notification with one that reports the result. Delivery needs the main looper, and the call
 * leaves it, so each test idles the looper and then polls with waitFor until one notification is
 * left. VendorApiServer records which actions arrived and how many requests it saw.
 */
package net.tordalin.hotspot

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.vendor.VendorApiServer

@RunWith(RobolectricTestRunner::class)
class NoonNotificationActionReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val server = VendorApiServer()

    @After
    fun stop() = server.close()

    @Test
    fun ticketButtonDismissesRecordsTheActionAndReportsIt() {
        // The server accepts actions only for open tickets.
        server.openTicket("T-7")
        val push = Bundle().apply {
            putString("notification_id", "42")
            putString("related_type", "ticket")
            putString("action_still_problem_url", server.actionUrl("T-7", "still_problem"))
        }
        Robolectric.setupService(NoonFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage(push))

        // Firing the first button's PendingIntent sends the broadcast that idle() then delivers.
        notifications.getNotification(42).actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Done once notification 42 is gone and a single result notification remains.
        waitFor { notifications.size() == 1 && notifications.getNotification(42) == null }

        assertEquals(listOf("T-7" to "still_problem"), server.actions)
        // The result text is the success message for still_problem.
        assertEquals("تم تسجيل أن المشكلة ما زالت مستمرة.", resultText())
    }

    @Test
    fun actionUrlOutsideTheEndpointFailsWithoutARequest() {
        server.openTicket("T-7")
        // Same host, but the path is not the action endpoint, so the receiver must refuse it
        // before any request.
        val press = Intent(app, NoonNotificationActionReceiver::class.java)
            .setAction(NoonNotificationActionReceiver.ACTION_DO_API)
            .putExtra(NoonNotificationActionReceiver.EXTRA_ACTION_KEY, "acknowledge")
            .putExtra(
                NoonNotificationActionReceiver.EXTRA_ACTION_URL,
                server.actionUrl("T-7", "acknowledge").replace("notification_action", "other")
            )
        app.sendBroadcast(press)
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { notifications.size() == 1 }

        // No request reached the server, so the URL was refused on the device.
        assertEquals(0, server.requests.get())
        assertNull(server.actions.firstOrNull())
        assertEquals("تعذر تنفيذ الإجراء. افتح NOON وحاول مرة أخرى.", resultText())
    }

    /**
     * single() throws unless exactly one notification is posted.
     */
    private fun resultText() =
        notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT)
}
