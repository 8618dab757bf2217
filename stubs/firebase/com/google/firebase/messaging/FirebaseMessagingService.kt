// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served by the registries
// here): a plain Service whose two callbacks the app overrides. Pushes and token refreshes are
// handed to them by whoever hosts the service (here Robolectric, through the service's instance).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
