/*
 * Chooses a charset from the Accept-Charset header, taking entries in sorted order and falling
 * back to a default.
 */
package app.http.codec

import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.parseAndSortHeader
import java.nio.charset.Charset

internal fun Headers.charsetOrDefault(defaultCharset: Charset = Charsets.UTF_8): Charset = findCharset(defaultCharset) ?: defaultCharset

internal fun Headers.findCharset(defaultCharset: Charset): Charset? {
    for (accept in parseAndSortHeader(get(HttpHeaders.AcceptCharset))) {
        when (val name = accept.value) {
            "*" -> {
                // A wildcard accepts any charset, so the default is chosen.
                return defaultCharset
            }
        }

        if (Charset.isSupported(accept.value)) {
            return Charset.forName(accept.value)
        }
    }

    // Null when the header is absent or names only unsupported charsets; charsetOrDefault then
    // uses the default.
    return null
}
