// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served by the registries here):
// only the token that the app asks for. The token is made at random once per app process and
// kept, as a real registration token is kept until it is refreshed.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseMessaging private constructor() {

    private val registrationToken: String by lazy {
        val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
        bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The task is already complete here, unlike Firebase, where it completes later.
     */
    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
