/*
 * Helpers that append query parameters to a Ktor request URL, skipping null or blank values and
 * empty collections; the request variants delegate to the ParametersBuilder ones.
 */
package app.params

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ParametersBuilder

fun ParametersBuilder.addNonBlank(name: String, value: String?) {
    value?.takeIf{ it.isNotBlank() }?.let{ append(name, it) }
}

fun ParametersBuilder.addNonNull(name: String, value: Any?) {
    value?.let{ append(name, it.toString()) }
}

fun HttpRequestBuilder.addNonBlankToRequest(name: String, value: String?) {
    url.parameters.addNonBlank(name, value)
}

fun HttpRequestBuilder.addNonNullToRequest(key: String, value: Any?) {
    url.parameters.addNonNull(key, value)
}

/**
 * Each value is turned into a string and appended under the same key, so ("id", 1, 2) yields
 * id=1&id=2.
 */
fun HttpRequestBuilder.addValuesToRequest(key: String, vararg values: Any) {
    val list = values.map{ "$it" }
    url.parameters.appendAll(key, list)
}

fun HttpRequestBuilder.addCollectionToRequest(key: String, list: Collection<Any>?) {
    list?.takeIf{ it.isNotEmpty() }?.let {
        val strings = it.map{ "$it" }
        url.parameters.appendAll(key, strings)
    }
}
