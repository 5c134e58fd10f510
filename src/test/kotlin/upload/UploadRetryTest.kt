package upload

import android.net.Uri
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
import okhttp3.OkHttpClient
import okhttp3.Request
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
        Robolectric.setupContentProvider(AttachFileTest.PickedFiles::class.java, "upload.retry.files")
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
}
