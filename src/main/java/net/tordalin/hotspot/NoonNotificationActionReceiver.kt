/*
 * Handles a broadcast sent by a notification action. It cancels the notification that sent it,
 * then on a background thread sends a GET to the URL in the intent and posts a new notification
 * saying whether it worked. goAsync keeps the broadcast alive while that thread runs, and the
 * finally block releases it on every path.
 */
package net.tordalin.hotspot

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class NoonNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action return before goAsync, so nothing is left pending for
        // them.
        if (intent.action != ACTION_DO_API) return

        // The handle must be finished once the background work ends; until then the receiver
        // outlives the return from onReceive.
        val pending = goAsync()
        val actionKey = intent.getStringExtra(EXTRA_ACTION_KEY).orEmpty()
        val url = intent.getStringExtra(EXTRA_ACTION_URL).orEmpty()
        // 0 is the fallback when the extra is absent, and it is read as no notification to cancel.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)

        if (notificationId != 0) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(notificationId)
        }

        // Network access cannot run on the main thread that calls onReceive, so the request and
        // the result notification run here.
        thread {
            try {
                val ok = callActionUrl(url)
                showResultNotification(context, actionKey, ok)
            } catch (e: Exception) {
                Log.e(TAG, "Action failed", e)
                showResultNotification(context, actionKey, false)
            } finally {
                pending.finish()
            }
        }
    }

    private fun callActionUrl(url: String): Boolean {
        // Only URLs that begin with the fixed prefix are requested. An empty URL from a missing
        // extra is rejected without opening a connection.
        if (!isSafeActionUrl(url)) {
            Log.e(TAG, "Unsafe action URL rejected: $url")
            return false
        }

        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 12000
            conn.readTimeout = 12000
            conn.setRequestProperty("User-Agent", "NOONHotspotApp/1.0 Android Action")
            conn.setRequestProperty("Accept", "application/json")

            // Reading responseCode sends the request. Connection errors and the 12-second timeouts
            // throw here and reach the catch in onReceive.
            val code = conn.responseCode
            // A body that cannot be read is treated as empty
            val body = try {
                (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
            } catch (e: Exception) {
                ""
            }

            Log.d(TAG, "Action response code=$code body=$body")
            // Success needs a 2xx code and the exact substring "status":"ok" in any letter case.
            // For example, a 200 response whose body lacks that text still counts as failure.
            return code in 200..299 && body.contains("\"status\":\"ok\"", ignoreCase = true)
        } finally {
            conn.disconnect()
        }
    }

    private fun isSafeActionUrl(url: String): Boolean {
        return url.startsWith("https://helpdesk.example/api/notification_action.php")
    }

    private fun showResultNotification(context: Context, actionKey: String, ok: Boolean) {
        createChannel(context)
        val text = if (ok) {
            when (actionKey) {
                "problem_solved" -> "تم تسجيل أن المشكلة تم حلها."
                "still_problem" -> "تم تسجيل أن المشكلة ما زالت مستمرة."
                "acknowledge" -> "تم تسجيل الاستلام."
                else -> "تم تسجيل الإجراء بنجاح."
            }
        } else {
            "تعذر تنفيذ الإجراء. افتح NOON وحاول مرة أخرى."
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("NOON Hotspot")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The remainder keeps the id within Int range, and it changes from call to call so results
        // rarely replace one another. For example, 5,000,000,000 ms gives id 705,032,706.
        manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }

    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only on the first call; later calls find it and skip
            // creation.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(CHANNEL_ID, "NOON Alerts", NotificationManager.IMPORTANCE_HIGH)
                ch.description = "NOON Hotspot alerts and service notifications"
                manager.createNotificationChannel(ch)
            }
        }
    }

    companion object {
        const val ACTION_DO_API = "net.tordalin.hotspot.ACTION_DO_API"
        const val EXTRA_ACTION_KEY = "action_key"
        const val EXTRA_ACTION_URL = "action_url"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        private const val CHANNEL_ID = "noon_alerts"
        private const val TAG = "NOONAction"
    }
}
