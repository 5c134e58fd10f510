package app.network

import android.app.PendingIntent
import android.content.Context
import app.notification.getImmutableFlag
import app.parcel.BlockingState
import co.quateto.core.MainActivity
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers a 401 of the "api" client the way the Ktor client's validator does: the session can
 * not be renewed from here, so MainActivity is reopened on the blocking screen and the request
 * is not retried (null), leaving the 401 to the caller.
 */
class AppAuthenticator(
    private val context: Context,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        PendingIntent.getActivity(
            context,
            0,
            MainActivity.createIntent(context, BlockingState(), true),
            PendingIntent.FLAG_UPDATE_CURRENT or getImmutableFlag()
        ).send()
        return null
    }
}
