/*
 * Throws HttpException with this response when its code is not 2xx.
 */
package app.parcel

import retrofit2.HttpException
import retrofit2.Response

internal fun Response<Unit>.checkSuccessful() {
    if (!isSuccessful) {
        throw HttpException(this)
    }
}
