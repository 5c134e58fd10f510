/*
 * Registers a body codec under a content type; configure defaults to a no-op.
 */
package app.http.codec

import io.ktor.http.ContentType

internal interface PluginInstaller {
    fun <T : BodyCodec> register(
        contentType: ContentType,
        plugin: T,
        configure: T.() -> Unit = {},
    )
}
