/*
 * Stores two tokens, the FCM push token and a noon token, in private shared preferences and
 * registers the device with a remote endpoint once both are present. Each save call writes its
 * token and then calls registerIfPossible. That method reads both tokens back and returns early if
 * either is blank or if their combined pair equals the last pair recorded as successful. Otherwise
 * it starts a background thread running registerDevice, which posts a URL-encoded form. The pair
 * is recorded only after an accepted reply, so a failed attempt is tried again on the next save or
 * call.
 */
package net.tordalin.hotspot

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object NoonDeviceRegistrar {
    private const val TAG = "NOONDeviceRegister"
    private const val PREFS_NAME = "noon_app_device"
    private const val KEY_FCM_TOKEN = "fcm_token"
    private const val KEY_NOON_TOKEN = "noon_token"
    /**
     * Holds the "noon|fcm" string of the last registration the server accepted.
     */
    private const val KEY_LAST_SUCCESS_PAIR = "last_success_pair"

    private const val REGISTER_ENDPOINT =
        "https://support.vendor.example/api/app_register_device.php"

    fun saveFcmToken(context: Context, fcmToken: String) {
        // Blank tokens are ignored, so a stored token is never overwritten with an empty one.
        if (fcmToken.isBlank()) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FCM_TOKEN, fcmToken)
            .apply()
        Log.d(TAG, "Saved FCM token length=${fcmToken.length}")
        // apply updates the in-memory preferences at once, so the read in registerIfPossible
        // already sees the new token.
        registerIfPossible(context.applicationContext)
    }

    fun saveNoonToken(context: Context, noonToken: String) {
        if (noonToken.isBlank()) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_NOON_TOKEN, noonToken)
            .apply()
        Log.d(TAG, "Saved NOON token length=${noonToken.length}")
        registerIfPossible(context.applicationContext)
    }

    fun registerIfPossible(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val fcmToken = prefs.getString(KEY_FCM_TOKEN, "").orEmpty()
        val noonToken = prefs.getString(KEY_NOON_TOKEN, "").orEmpty()
        // With one token missing nothing is sent; the check runs again when the other token is
        // saved.
        if (fcmToken.isBlank() || noonToken.isBlank()) {
            Log.d(TAG, "Registration waiting: fcm=${fcmToken.isNotBlank()} noon=${noonToken.isNotBlank()}")
            return
        }
        // Both whole tokens identify the pair already registered, so it is not sent twice
        val pair = noonToken + "|" + fcmToken
        // The default "" can never match, because pair always contains "|".
        if (prefs.getString(KEY_LAST_SUCCESS_PAIR, "") == pair) {
            Log.d(TAG, "Device already registered for current token pair")
            return
        }
        // Each call starts its own thread, and the pair is stored only after success, so calls
        // made before a reply arrives each send a request.
        Thread { registerDevice(context.applicationContext, noonToken, fcmToken, pair) }.start()
    }

    private fun registerDevice(context: Context, noonToken: String, fcmToken: String, pair: String) {
        try {
            // The noon token goes in the query as "t" and again in the body as "t" and "token".
            val url = URL(REGISTER_ENDPOINT + "?t=" + enc(noonToken))
            val conn = url.openConnection() as HttpURLConnection
            // trim removes the joining space when one Build field is empty.
            val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            val body = buildFormBody(
                mapOf(
                    "t" to noonToken,
                    "token" to noonToken,
                    "device_token" to fcmToken,
                    "platform" to "android",
                    "device_name" to model,
                    "app_version" to "1.0"
                )
            )
            conn.requestMethod = "POST"
            // Twelve-second limits, one for connecting and one for each read.
            conn.connectTimeout = 12000
            conn.readTimeout = 12000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            conn.setRequestProperty("User-Agent", "NOONHotspotApp/1.0 Android")
            conn.setRequestProperty("Accept", "application/json")
            // The body must be written before responseCode is read; use closes the writer and the
            // underlying output stream.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
                writer.flush()
            }
            val code = conn.responseCode
            val response = try {
                // Non-2xx bodies come from errorStream, which may be null and then gives "". A
                // read failure also gives "" instead of aborting the registration.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            } catch (e: Exception) { "" }
            Log.d(TAG, "Register response code=$code body=$response")
            // Success needs a 2xx code and a body without the exact text "status":"error"
            // (case-insensitive, no spaces). For example, a 200 reply of {"status":"error"} is
            // logged as a failure and the pair is not stored.
            if (code in 200..299 && !response.contains("\"status\":\"error\"", ignoreCase = true)) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_LAST_SUCCESS_PAIR, pair).apply()
                Log.d(TAG, "NOON app device registered successfully")
            } else {
                Log.e(TAG, "NOON app device registration failed: HTTP $code $response")
            }
            conn.disconnect()
        } catch (e: Exception) {
            // Any failure, including a network error, is only logged; with no pair stored, a later
            // call tries again.
            Log.e(TAG, "NOON app device registration exception", e)
        }
    }

    /**
     * Keys and values are encoded separately, so device_name "Acme X 1" becomes
     * device_name=Acme+X+1.
     */
    private fun buildFormBody(values: Map<String, String>): String =
        values.entries.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }

    private fun enc(value: String): String =
        URLEncoder.encode(value, "UTF-8")
}
