/*
 * Handles Firebase Cloud Messaging events. A new token is passed to NoonDeviceRegistrar, and each
 * incoming message becomes a high-priority notification built only from its data map.
 * showNotification picks a title and body with fallbacks, derives a notification id and attaches a
 * tap intent that opens MainActivity with chosen data fields as extras. It then lets
 * addActionButtons add at most three buttons. Ticket messages can carry buttons that broadcast a
 * URL to NoonNotificationActionReceiver, while open buttons reuse the MainActivity intent. Every
 * PendingIntent is immutable, with a request code derived from the notification id, so
 * FLAG_UPDATE_CURRENT does not replace another notification's extras.
 */
package net.tordalin.hotspot

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.math.abs

class NoonFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.d(TAG, "New FCM token length=${token.length}")

        // Blank tokens are filtered here; the registrar would ignore them anyway.
        if (token.isNotBlank()) {
            NoonDeviceRegistrar.saveFcmToken(applicationContext, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.d(TAG, "Push received from: ${message.from}")
        Log.d(TAG, "Push data: ${message.data}")

        // Title and body come only from message.data, so an empty data map still shows a
        // notification with the default title and an empty body.
        showNotification(message.data)
    }

    private fun showNotification(data: Map<String, String>) {
        // On API 26 and later a channel must exist before notify; after the first message this
        // call does nothing new.
        createNotificationChannel()

        // The first non-blank of title_ar, title and title_en wins. For example, title_ar "" and
        // title "Down" gives "Down".
        val title = data["title_ar"]
            ?.takeIf { it.isNotBlank() }
            ?: data["title"]?.takeIf { it.isNotBlank() }
            ?: data["title_en"]?.takeIf { it.isNotBlank() }
            ?: "NOON Hotspot"

        val body = data["body_ar"]
            ?.takeIf { it.isNotBlank() }
            ?: data["body"]?.takeIf { it.isNotBlank() }
            ?: data["body_en"]?.takeIf { it.isNotBlank() }
            ?: ""

        // A missing or non-numeric notification_id falls back to the current time in milliseconds,
        // truncated to Int and made non-negative. Reusing a numeric id replaces the earlier
        // notification with that id.
        val notificationId = data["notification_id"]
            ?.toIntOrNull()
            ?: abs(System.currentTimeMillis().toInt())

        // For example, id 7 gives request code 10007.
        val openIntent = buildOpenAppPendingIntent(
            data = data,
            requestCode = notificationId + 10000
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openIntent)

        addActionButtons(
            builder = builder,
            data = data,
            notificationId = notificationId
        )

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, builder.build())
    }

    private fun addActionButtons(
        builder: NotificationCompat.Builder,
        data: Map<String, String>,
        notificationId: Int
    ) {
        var buttonCount = 0

        fun addApiAction(actionKey: String, title: String, urlKey: String) {
            // buttonCount is shared by both local functions, so every button after the third is
            // silently skipped.
            if (buttonCount >= 3) return

            // A key that is present with a blank value adds no button, so the containsKey checks
            // below do not guarantee one.
            val url = data[urlKey]
                ?.takeIf { it.isNotBlank() }
                ?: return

            val actionIntent = Intent(this, NoonNotificationActionReceiver::class.java).apply {
                action = NoonNotificationActionReceiver.ACTION_DO_API
                putExtra(NoonNotificationActionReceiver.EXTRA_ACTION_KEY, actionKey)
                putExtra(NoonNotificationActionReceiver.EXTRA_ACTION_URL, url)
                putExtra(NoonNotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationId)
            }

            // Hashing the id together with actionKey, e.g. "42problem_solved", gives each button
            // of each notification its own request code.
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                abs((notificationId.toString() + actionKey).hashCode()),
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag()
            )

            builder.addAction(
                R.mipmap.ic_launcher,
                title,
                pendingIntent
            )

            buttonCount++
        }

        fun addOpenAction(title: String) {
            if (buttonCount >= 3) return

            val intent = buildOpenAppPendingIntent(
                data = data,
                requestCode = abs((notificationId.toString() + "open_noon").hashCode())
            )

            builder.addAction(
                R.mipmap.ic_launcher,
                title,
                intent
            )

            buttonCount++
        }

        // Matching is case-insensitive, so "Ticket" in either field counts.
        val relatedType = (data["related_type"] ?: "").lowercase()
        val notificationType = (data["notification_type"] ?: "").lowercase()

        val isTicket =
            relatedType == "ticket" ||
            notificationType == "ticket"

        // Ticket buttons are added in a fixed order: solved, still problem, acknowledge, then one
        // open button. The open button appears only if fewer than three API buttons were added.
        if (isTicket) {
            if (data.containsKey("action_problem_solved_url")) {
                addApiAction(
                    actionKey = "problem_solved",
                    title = "تم الحل",
                    urlKey = "action_problem_solved_url"
                )
            }

            if (data.containsKey("action_still_problem_url")) {
                addApiAction(
                    actionKey = "still_problem",
                    title = "ما زالت المشكلة",
                    urlKey = "action_still_problem_url"
                )
            }

            if (data.containsKey("action_acknowledge_url")) {
                addApiAction(
                    actionKey = "acknowledge",
                    title = "استلام",
                    urlKey = "action_acknowledge_url"
                )
            }

            // Only the key's presence is checked; the URL value itself is not passed on. The
            // open-ticket button takes precedence over the open-noon button.
            if (data.containsKey("action_open_ticket_url")) {
                addOpenAction("فتح الطلب")
                return
            }

            if (data.containsKey("action_open_noon_url")) {
                addOpenAction("فتح NOON")
                return
            }

            return
        }

        // Non-ticket messages get at most this one button.
        if (data.containsKey("action_open_noon_url")) {
            addOpenAction("فتح NOON")
            return
        }
    }

    private fun buildOpenAppPendingIntent(
        data: Map<String, String>,
        requestCode: Int
    ): PendingIntent {
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity through
        // onNewIntent instead of starting a second instance.
        val intent = Intent(this, MainActivity::class.java).apply {
            action = "OPEN_NOON"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

            // Missing fields become "", so the activity never receives null string extras.
            // notification_id is passed as the raw data string, not the derived int.
            putExtra("link_url", data["link_url"] ?: "")
            putExtra("notification_id", data["notification_id"] ?: "")
            putExtra("related_type", data["related_type"] ?: "")
            putExtra("related_id", data["related_id"] ?: "")
            putExtra("notification_type", data["notification_type"] ?: "")
            putExtra("priority", data["priority"] ?: "")
            putExtra("phone", data["phone"] ?: "")
        }

        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag()
        )
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder's priority is used
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val existing = manager.getNotificationChannel(CHANNEL_ID)
            // An existing channel is left untouched, so its user-adjusted settings are kept.
            if (existing == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                )

                channel.description = "NOON Hotspot alerts and service notifications"
                manager.createNotificationChannel(channel)
            }
        }
    }

    private fun immutableFlag(): Int {
        return PendingIntent.FLAG_IMMUTABLE
    }

    companion object {
        private const val TAG = "NOONPush"
        private const val CHANNEL_ID = "noon_alerts"
        private const val CHANNEL_NAME = "NOON Alerts"
    }
}
