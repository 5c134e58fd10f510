/*
 * Removes a device's push registration on the server as background work. enqueue packs the push
 * token, auth token and user id into the work input and schedules a one-time request that waits
 * for a connected network. doWork later reads those values back, sends an HTTP DELETE through the
 * injected client, and maps the outcome onto a WorkManager result. Server errors ask WorkManager
 * to try again, and the run-attempt counter caps how often that can happen.
 */
package co.quateto.core.repository.profile

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LogoutWorker(context: Context, workerParams: WorkerParameters) :
        CoroutineWorker(context, workerParams),
        KoinComponent {

    /**
     * Resolved from Koin lazily, on first use inside doWork, not when the worker is constructed.
     */
    private val api: HttpClient by inject()

    override suspend fun doWork(): Result {
        // runAttemptCount is 0 on the first run and grows by one per retry. So after five retried
        // runs (attempts 0 to 4), the sixth run fails without sending any request.
        if (runAttemptCount == 5)
            return Result.failure()

        val pushToken = inputData.getString(ARG_PUSH_TOKEN)
        val token = inputData.getString(ARG_TOKEN)
        // -1 appears only if no id was put into the input data.
        val userId = inputData.getLong(ARG_USER_ID, -1)

        // The block returns Unit, so only whether the call succeeded or failed matters; the
        // response body is never read.
        val result = suspendRequest {
            HttpStatement(HttpRequestBuilder().apply {
                url("push_registrations")
                parameter("push_token", pushToken)
                header("x-api", true)
                // User id and token travel as headers, while the push token goes as a query
                // parameter.
                header("x-auth-id", userId)
                header("x-auth-token", token)
                method = HttpMethod.Delete
            }, api).execute()
            Unit
        }

        // A 503, for example, gives retry, while a 404 gives failure; any other LoadResult kind
        // also fails.
        return when (result) {
            is LoadResult.Success -> Result.success()
            // Server errors are retried, anything else fails for good
            is LoadResult.Failure -> if (result.code >= 500) Result.retry() else Result.failure()
            else -> Result.failure()
        }
    }

    companion object {
        private const val ARG_PUSH_TOKEN = "ARG_PUSH_TOKEN"
        private const val ARG_USER_ID = "ARG_USER_ID"
        private const val ARG_TOKEN = "ARG_TOKEN"

        /**
         * The work has no unique name, so every call adds a separate request, and calling twice
         * sends two deletes.
         */
        fun enqueue(context: Context, pushToken: String, token: String, userId: Long) {
            WorkManager.getInstance(context).enqueue(
                    OneTimeWorkRequestBuilder<LogoutWorker>()
                            .setConstraints(Constraints
                                    .Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build()
                            )
                            .setInputData(
                                    Data.Builder()
                                            .putString(ARG_PUSH_TOKEN, pushToken)
                                            .putString(ARG_TOKEN, token)
                                            .putLong(ARG_USER_ID, userId)
                                            .build()
                            )
                            .build()
            )
        }
    }
}
