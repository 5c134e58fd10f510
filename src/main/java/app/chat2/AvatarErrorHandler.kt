/*
 * Failure callback for avatar loads that only prints the failure's error stack trace and takes no
 * other action.
 */
package app.chat2

import co.quateto.core.model.AvatarResponse
import com.belbero.networking.LoadResult

internal class AvatarErrorHandler
    : suspend (LoadResult.Failure<AvatarResponse>) -> Unit {

    override suspend fun invoke(result: LoadResult.Failure<AvatarResponse>) {
        result.error.printStackTrace()
    }
}
