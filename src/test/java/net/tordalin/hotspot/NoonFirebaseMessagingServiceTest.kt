/*
 * Feeds data pushes straight into NoonFirebaseMessagingService and reads the posted notifications
 * back from the shadow NotificationManager. The tests cover title and body fallbacks, the
 * notification id, the tap intent and which action buttons each payload gets. The push helper
 * builds a RemoteMessage from key pairs and finds the notification by its numeric notification_id,
 * or by the clock values around the call when that id is absent or not a number.
 */
package net.tordalin.hotspot

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class NoonFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setupService runs onCreate once, and every push in a test goes to this one instance.
     */
    private val service = Robolectric.setupService(NoonFirebaseMessagingService::class.java)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun push(vararg data: Pair<String, String>): Notification {
        val before = System.currentTimeMillis()
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        // Expects the fallback id to be the current time in milliseconds, cut to Int and made
        // positive; the range covers each millisecond the call took, so a call spanning 3 ms gives
        // three ids to try in order.
        val clockIds = (before..System.currentTimeMillis()).map { abs(it.toInt()) }
        val id = data.toMap()["notification_id"]?.toIntOrNull()
            ?: clockIds.first { notifications.getNotification(it) != null }
        return notifications.getNotification(id)
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    /**
     * actions is null when the notification has no buttons, so an empty list is used instead.
     */
    private fun Notification.buttons() = (actions ?: emptyArray()).map { it.title.toString() }

    @Test
    fun newTokenIsStored() {
        service.onNewToken("refreshed-fcm-token")
        val prefs = app.getSharedPreferences("noon_app_device", Context.MODE_PRIVATE)
        assertEquals("refreshed-fcm-token", prefs.getString("fcm_token", null))
    }

    @Test
    fun titleAndBodyFallBackInOrderAndIdFallsBackToTheClock() {
        // A blank title_ar counts as missing, title wins over title_en, and body_en is used when
        // it is the only body.
        val first = push("notification_id" to "5", "title_ar" to " ", "title" to "Plain", "title_en" to "English",
            "body_en" to "Body in English")
        assertEquals("Plain", first.text(Notification.EXTRA_TITLE))
        assertEquals("Body in English", first.text(Notification.EXTRA_TEXT))

        // "not-a-number" makes the id fall back to the clock, and body_ar is used when it is the
        // only body.
        val second = push("notification_id" to "not-a-number", "title_en" to "English", "body_ar" to "نص")
        assertEquals("English", second.text(Notification.EXTRA_TITLE))
        assertEquals("نص", second.text(Notification.EXTRA_TEXT))
        // With no title keys at all, the default title is "NOON Hotspot".
        assertEquals("NOON Hotspot", push("notification_id" to "6").text(Notification.EXTRA_TITLE))
    }

    @Test
    fun tapOpensMainActivityWithOpenNoonAndThePayload() {
        // savedIntent is the intent the content PendingIntent fires on tap.
        val tap = shadowOf(push("notification_id" to "9", "link_url" to "https://x.example/", "phone" to "0912")
            .contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("OPEN_NOON", tap.action)
        // Equality means no flags other than these two are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.flags)
        assertEquals("https://x.example/", tap.getStringExtra("link_url"))
        assertEquals("0912", tap.getStringExtra("phone"))
        // A missing related_id is passed on as an empty string, not null.
        assertEquals("", tap.getStringExtra("related_id"))
    }

    @Test
    fun ticketsGetUpToThreeButtonsAndOtherMessagesOnlyTheOpenNoonButton() {
        val url = "https://helpdesk.example/api/notification_action.php?ticket=1&action="
        // The capitalised "Ticket" still counts as a ticket; the three action URLs give buttons in
        // this fixed order, and action_open_ticket_url adds no fourth.
        val full = push("notification_id" to "1", "related_type" to "Ticket",
            "action_problem_solved_url" to url + "problem_solved", "action_still_problem_url" to url + "still_problem",
            "action_acknowledge_url" to url + "acknowledge", "action_open_ticket_url" to "x")
        assertEquals(listOf("تم الحل", "ما زالت المشكلة", "استلام"), full.buttons())

        // notification_type "ticket" marks a ticket too, giving acknowledge plus one open button;
        // action_open_noon_url adds no button beside them.
        val open = push("notification_id" to "2", "notification_type" to "ticket",
            "action_acknowledge_url" to url + "acknowledge", "action_open_noon_url" to "x", "action_open_ticket_url" to "x")
        assertEquals(listOf("استلام", "فتح الطلب"), open.buttons())
        // The button's PendingIntent carries ACTION_DO_API and the notification id, here 2, for
        // the receiver.
        val press = shadowOf(open.actions[0].actionIntent).savedIntent
        assertEquals(NoonNotificationActionReceiver.ACTION_DO_API, press.action)
        assertEquals(2, press.getIntExtra(NoonNotificationActionReceiver.EXTRA_NOTIFICATION_ID, 0))

        // A message that is not a ticket ignores the acknowledge URL and gets only the open-NOON
        // button; with only action_open_ticket_url it gets none.
        val plain = push("notification_id" to "3", "action_acknowledge_url" to url + "acknowledge",
            "action_open_noon_url" to "x")
        assertEquals(listOf("فتح NOON"), plain.buttons())
        assertEquals(emptyList<String>(), push("notification_id" to "4", "action_open_ticket_url" to "x").buttons())
    }
}
