/*
 * Uploads a local image file as a chat's avatar and returns the decoded server response. The whole
 * file is read into memory and sent as one multipart POST to the chat's avatar endpoint. A
 * non-success status becomes an exception rather than a returned value.
 */
package app.chat2

import android.net.Uri
import co.quateto.core.model.AvatarResponse
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.io.File
import io.ktor.http.HttpMethod

internal class ChangeAvatarContinuation(
    private val uri: Uri,
    private val repository: ChatRepository,
    private val chatId: Long,
) : suspend () -> AvatarResponse {
    override suspend fun invoke(): AvatarResponse {
        // The Uri's path is used directly as a local file path, and the file's name is used as the
        // part's filename below.
        val avatar = File(uri.path)
        val response = repository.apiClient.request("chats/${chatId}/avatar") {
            header("X-Multipart", "true")
            setBody(MultiPartFormDataContent(formData {
                // The full file contents are read into a byte array here, so a missing or
                // unreadable file throws before any request is sent.
                append("image", avatar.readBytes(), Headers.build {
                    append(HttpHeaders.ContentDisposition, "filename=\"${avatar.name}\"")
                })
            }))
            method = HttpMethod.Post
        }
        // Any non-2xx status is reported as a ResponseException carrying the request url
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        return response.body()
    }
}
