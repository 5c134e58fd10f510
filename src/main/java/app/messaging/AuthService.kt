/*
 * Declares authentication calls that take an Activity: one loads stored login and password or
 * returns null, the other reports whether sign-up succeeded.
 */
package app.messaging

import android.app.Activity
import org.koin.core.component.KoinComponent

interface AuthService : KoinComponent {
    suspend fun loadCredentials(activity: Activity): Credentials?
    suspend fun signUp(
        activity: Activity,
        login: String,
        password: String,
        displayName: String,
        iconUrl: String
    ): Boolean

    class Credentials(val login: String, val password: String)
}
