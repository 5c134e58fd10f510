package upload

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import app.chat.MessageSender
import app.chat.SendState
import app.di2.S3Store
import co.quateto.gap.AppDriver
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import com.belbero.model.chat.ChatParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sender.CommonSenderComponent
import java.io.File

/** The send queue's retry: a message whose upload failed goes up again, file and all, when it is sent anew. */
@RunWith(RobolectricTestRunner::class)
class UploadRetryTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun aFailedUploadIsUploadedAgainOnResend() {
        val app = AppDriver()
        val name = "akt-${System.nanoTime()}.txt"
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText("Акт сверки") }
        val picked = Uri.parse("content://upload.retry.files/$name")
        Robolectric.setupContentProvider(PickedFiles::class.java, "upload.retry.files")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(picked, file.inputStream())
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        val s3 = GlobalContext.get().get<S3Store>()
        val directUrl = runBlocking { s3.readCurrent().getValue("direct_url") }
        val composer = CommonSenderComponent()
        val scope = CoroutineScope(Dispatchers.Default)
        composer.addAttaches(scope, listOf(picked))
        app.waitFor("the attachment in the composer") { composer.tasks.value.singleOrNull() }

        // No S3 answers at the address: the upload fails and the message waits in the queue as an error.
        runBlocking { s3.update { it + ("direct_url" to "http://127.0.0.1:9/s3") } }
        val failed = runBlocking {
            val states = GlobalContext.get().get<MessageSender>().subscribe(listOf(2L))
            composer.sendMessage(scope, 2, ChatParameters.PlainChat(2))
            withTimeout(15_000) { states.first { it.state == SendState.ERROR } }
        }
        assertEquals(-1, failed.task.attachTasks.single().progress.value)

        runBlocking { s3.update { it + ("direct_url" to directUrl) } }
        composer.resendMessage(failed.task.uuid)
        val sent = app.waitFor("the message with the file on the server") {
            serverMessages(2).lastOrNull { it.getJSONArray("files").let { f -> f.length() == 1 && f.getJSONObject(0).optString("name") == name } }
        }
        val url = sent.getJSONArray("files").getJSONObject(0).getString("url")
        assertEquals(file.readText(), OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.string())
        assertEquals(100, failed.task.attachTasks.single().progress.value)
    }

    /** The chat's messages as the stand-in holds them, read as the seeded admin. */
    private fun serverMessages(chatId: Long): List<JSONObject> {
        val http = OkHttpClient()
        val token = JSONObject(http.newCall(Request.Builder().url("http://127.0.0.1:8080/users/sign_in")
            .post("""{"user":{"email":"admin@romashka.test","password":"admin123"}}""".toRequestBody("application/json".toMediaType())).build())
            .execute().body!!.string()).getString("jwt")
        val list = JSONArray(http.newCall(Request.Builder().url("http://127.0.0.1:8080/api/v3/messages?chat_id=$chatId&per=100")
            .header("Authorization", "Bearer $token").build()).execute().body!!.string())
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    /** What a document provider answers for a picked file: its name and size (its bytes are registered as the resolver's stream). */
    class PickedFiles : ContentProvider() {
        private fun fileOf(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(fileOf(uri).name, fileOf(uri).length())) }
        override fun getType(uri: Uri) = "text/plain"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
