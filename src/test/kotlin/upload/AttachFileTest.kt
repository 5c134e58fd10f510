/*
 * Drives the chat's attach flow under Robolectric. Picked files and a camera shot go through the
 * composer and the send button, and the chat is then read back from the server with
 * serverMessages. Picked files sit in the cache folder behind content addresses: PickedFiles
 * answers the name and size query, and the resolver's shadow serves the bytes. The picker and the
 * camera are answered through the activity's shadow. The first test also downloads each uploaded
 * URL to compare its bytes.
 */
package upload

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.chat.item.MessageImageAttachItem
import co.quateto.gap.R
import co.quateto.gap.apiCall
import co.quateto.gap.topScreen
import com.mikepenz.fastadapter.FastAdapter
import messenger.ChatScreen
import messenger.openChat
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Files attached in the chat go to the stand-in's S3 direct upload and reach the server with the message. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class AttachFileTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun aPickedFileAndImageAreUploadedAndSentWithAMessage() {
        // The nanoTime suffix gives each run's files new names, so the name match on the server
        // below cannot hit an older message.
        val stamp = System.nanoTime()
        val file = picked("smeta-$stamp.txt", "Смета на март: 120 000 ₽".toByteArray())
        // Sent under a .png name; the server must report this second file with file_type image.
        val image = picked("plan-$stamp.png", byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13))
        val app = openChat("Общий чат")

        // The attach button, the "file" source, and the document picker's answer: the two files the user picked.
        app.waitForView<View>(R.id.attachButton).performClick()
        app.tap("Файл")
        // The picker is the next activity started for a result. Its own intent is passed back
        // below so the shadow routes the answer to that request.
        val picker = app.waitFor("the document picker") { shadowOf(app.activity).nextStartedActivityForResult }
        val result = Intent().apply {
            // The first address makes the clip and addItem appends the second, so the answer holds
            // both files in clipData and sets no single data address.
            clipData = ClipData.newRawUri(null, file.second).apply { addItem(ClipData.Item(image.second)) }
        }
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        app.waitFor("the file in the composer") { app.withText(file.first.name) }
        app.activity.findViewById<View>(R.id.sendButton).performClick()

        // The block calls idle, then takes the last message of chat 1 that has exactly two files,
        // the first of which is the text file.
        val sent = app.waitFor("the message with the files on the server") {
            app.idle()
            serverMessages(1).lastOrNull { it.getJSONArray("files").let { f -> f.length() == 2 && f.getJSONObject(0).optString("name") == file.first.name } }
        }
        val files = sent.getJSONArray("files")
        assertEquals("image", files.getJSONObject(1).getString("file_type"))
        for ((i, picked) in listOf(file, image).withIndex()) {
            // Byte arrays are compared as lists, because assertEquals on arrays would compare
            // references.
            val uploaded = OkHttpClient().newCall(Request.Builder().url(files.getJSONObject(i).getString("url")).build()).execute()
            assertEquals(picked.first.readBytes().toList(), uploaded.body!!.bytes().toList())
        }
        val list = app.activity.findViewById<RecyclerView>(R.id.list)
        app.waitFor("the file in the list") { app.idle(); app.views(list).firstOrNull { it is android.widget.TextView && it.isShown && it.text.toString() == file.first.name } }
        // The image shows no name text, so it is looked up in the adapter: an image item with the
        // picked name and an attach id above 0.
        app.waitFor("the image in the list") {
            val adapter = list.adapter as FastAdapter<*>
            (0 until adapter.itemCount).map { adapter.getItem(it) }.firstOrNull { it is MessageImageAttachItem && it.uploadTask.attach.name == image.first.name && it.uploadTask.attach.id > 0 }
        }
    }

    /** The camera source: the shot goes to the app's FileProvider address, then up like any picked file. */
    @Test
    fun aCameraShotIsUploadedAndSent() {
        val app = openChat("Общий чат")
        app.waitForView<View>(R.id.attachButton).performClick()
        app.tap("Камера")
        val camera = app.waitFor("the camera") { shadowOf(app.activity).nextStartedActivityForResult }
        val out = camera.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        // The camera app writes the shot where it is told (the stream is registered as the picked files' are).
        val shot = File(app.activity.externalCacheDir, out.lastPathSegment!!).apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 0, 16)) }
        // No camera app runs, so the shot's bytes are registered for that address. The file is
        // written first, since inputStream opens it at once.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(out, shot.inputStream())
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // singleOrNull gives null both for no task and for several; only exactly one task yields a
        // value.
        app.waitFor("the shot in the composer") { app.idle(); (app.activity.topScreen as ChatScreen).let { ChatScreen.getPresenterFromScreen(it).tasks.value.singleOrNull() } }
        app.activity.findViewById<View>(R.id.sendButton).performClick()
        app.waitFor("the shot on the server") {
            app.idle()
            serverMessages(1).lastOrNull { it.getJSONArray("files").let { f -> f.length() == 1 && f.getJSONObject(0).optString("name") == shot.name && f.getJSONObject(0).optString("file_type") == "image" } }
        }
    }

    /** A file the user picks: written to the cache folder, offered at a document provider's address. */
    private fun picked(name: String, bytes: ByteArray): Pair<File, Uri> {
        // PickedFiles reads the name and size from this cache file, so the bytes must be written
        // before any query.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }
        val uri = Uri.parse("content://upload.test.files/$name")
        Robolectric.setupContentProvider(PickedFiles::class.java, "upload.test.files")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, file.inputStream())
        return file to uri
    }

    /** What a document provider answers for a picked file: its name and size (its bytes are registered as the resolver's stream). */
    class PickedFiles : ContentProvider() {
        private fun fileOf(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        /**
         * One row of name and byte size, whatever projection, selection or sort is asked for.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(fileOf(uri).name, fileOf(uri).length())) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}

/** The chat's messages as the stand-in holds them, read as the seeded admin. */
internal fun serverMessages(chatId: Long): List<JSONObject> {
    // Only one page of at most 100 messages is asked for. The response body, the second of
    // apiCall's pair, is parsed as a JSON array.
    val list = JSONArray(apiCall("GET", "messages?chat_id=$chatId&per=100").second)
    return (0 until list.length()).map { list.getJSONObject(it) }
}
