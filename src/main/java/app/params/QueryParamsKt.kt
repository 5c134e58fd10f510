package app.params

import request.RequestBuilder
import values.TextValue

fun TextValue.addNonBlank(name: String, value: String?) {
    // Null, empty and whitespace-only values are dropped, so the parameter is never appended with
    // a blank value.
    value?.takeIf{ it.isNotBlank() }?.let{ append(name, it) }
}

fun TextValue.addNonNull(name: String, value: Any?) {
    value?.let{ append(name, it.toString()) }
}

fun RequestBuilder.addNonBlankToRequest(name: String, value: String?) {
    url().parameters().addNonBlank(name, value)
}

fun RequestBuilder.addNonNullToRequest(name: String, value: Any?) {
    url().parameters().addNonNull(name, value)
}

fun RequestBuilder.addValuesToRequest(key: String, vararg values: Any) {
    val list = values.map{ "$it" }
    url().parameters().appendAll(key, list)
}

fun RequestBuilder.addCollectionToRequest(key: String, list: Collection<Any>?) {
    // A null or empty list appends nothing.
    list?.takeIf{ it.isNotEmpty() }?.let {
        val strings = it.map{ "$it" }
        url().parameters().appendAll(key, strings)
    }
}
