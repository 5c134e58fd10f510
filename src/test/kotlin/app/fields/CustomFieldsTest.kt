/*
 * Tests the custom-field editors against the server. One test renames and hides a seeded client
 * field through the profile menu's fields screens and checks the saved property in the bootstrap
 * data. The other makes a task attachments field and a task over the API, then picks a file
 * through a content provider the test sets up and polls the task until the file is its value. The
 * dialog and row helpers find views by the text they show, so each step waits on what the user
 * would see. The second test removes its field and task in a finally block, so they are cleaned up
 * even when an assertion fails.
 */
package app.fields

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.fields.editing.EntityFieldsScreen
import app.fields.editing.FieldsScreen
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.paidPlan
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import com.belbero.model.properties.EntityType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import upload.AttachFileTest
import java.io.File

/** Custom fields: the overview from the profile menu and an entity's field editor, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CustomFieldsTest {

    /**
     * Ends the driver after each test, pass or fail.
     */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** The stand-in's custom property [id] as the admin reads it from bootstrap. */
    private fun serverProperty(id: Long): JSONObject {
        // first throws if bootstrap lists no property with this id, which fails the test instead
        // of giving null.
        val properties = api("GET", "bootstrap").getJSONArray("custom_properties")
        return (0 until properties.length()).map { properties.getJSONObject(it) }.first { it.getLong("id") == id }
    }

    /** Taps the button that shows [text] in the dialog on top. */
    private fun AppDriver.tapInDialog(text: String) {
        // Searches only the latest dialog's views for a shown TextView with exactly this text, and
        // waits until one appears.
        waitFor("dialog button '$text'") {
            ShadowDialog.getLatestDialog()?.window?.decorView?.let { views(it) }
                ?.firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
        }.performClick()
        idle()
    }

    /** Opens the action sheet of the field row that shows [name]. */
    private fun AppDriver.openFieldMenu(name: String) {
        // Finds the shown label, then climbs to its row, the child of the RecyclerView, because
        // the actions button is a view of that row.
        val row = waitFor("field '$name'") {
            views().firstOrNull { it is TextView && it.isShown && it.text.toString() == name }
                ?.let { var v: View = it; while (v.parent !is RecyclerView) v = v.parent as View; v }
        }
        row.findViewById<View>(R.id.actions).performClick()
        idle()
    }

    @Test
    fun clientFieldIsRenamedAndHiddenAndSaved() {
        paidPlan()
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.idle()
        app.tapRow(app.activity.getString(R.string.profile_section_fields), nested = true)
        app.waitFor("fields overview") { app.activity.topScreen as? FieldsScreen }
        // The clients' row lists the seeded field by name and opens its editor
        app.tapRow(app.activity.getString(EntityType.CLIENT.titleMultipleRes), nested = true)
        app.waitFor("client fields") { app.activity.topScreen as? EntityFieldsScreen }

        app.openFieldMenu("Источник")
        app.tapInDialog(app.activity.getString(R.string.field_rename))
        // The rename dialog's input may wrap its EditText, so the helper takes the first EditText
        // under R.id.input.
        val input = app.waitFor("rename input") {
            ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.input)?.let { app.views(it).filterIsInstance<EditText>().firstOrNull() }
        }
        input.setText("Канал привлечения")
        app.tapInDialog(app.activity.getString(R.string.field_rename_confirm))

        app.openFieldMenu("Канал привлечения")
        app.tapInDialog(app.activity.getString(R.string.field_hide))

        // The save button is awaited until it shows, after the edits above.
        app.waitFor("save button") { app.activity.findViewById<View>(R.id.fab)?.takeIf { it.isShown } }.performClick()
        app.idle()
        // Waits for the hidden flag first, because the save reaches the server after the tap; the
        // asserts below then read a settled property.
        app.waitFor("saved on the server") { serverProperty(14000).takeIf { it.getBoolean("hidden") } }
        val saved = serverProperty(14000)
        assertEquals("Канал привлечения", saved.getString("name"))
        assertTrue(saved.getBoolean("hidden"))
    }

    /** A file picked in a task's attachments field is uploaded and saved as the field's value on the server. */
    @Test
    fun aFilePickedInAnAttachmentsFieldIsSavedOnTheTask() {
        val stamp = System.nanoTime()
        val fieldName = "Документы $stamp"
        // Adds a task property of type attachment with a unique name and keeps its id for the
        // checks and the cleanup.
        val property = api("PUT", "custom_properties", """{"entity_type":"Task","properties":[{"name":"$fieldName","data_type":"attachment"}]}""")
            .getJSONArray("data").getJSONObject(0).getLong("id")
        val content = "Задача с вложением $stamp"
        val task = api("POST", "tasks", """{"task":{"content":"$content","performer_ids":[1]}}""").getLong("id")
        // Whatever happens in between, the finally block deletes the property and the task.
        try {
            // The file the document picker offers, as AttachFileTest's provider answers for it.
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "akt-$stamp.txt").apply { writeText("Акт сверки") }
            // The uri's authority matches the provider set up next. The resolver is given the
            // file's bytes for that uri, so reading it gives the written text.
            val uri = Uri.parse("content://upload.test.files/${file.name}")
            Robolectric.setupContentProvider(AttachFileTest.PickedFiles::class.java, "upload.test.files")
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, file.inputStream())
            val app = AppDriver()
            app.signIn("admin@romashka.test", "admin123")
            app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
            app.activity.findViewById<View>(R.id.menu_main_item_tasks).performClick()
            app.idle()
            app.tapRow(content, nested = true)
            app.waitFor("task screen") { app.activity.topScreen as? app.tasks.screen.TaskScreen }
            // Tapping the field by its name starts the document picker, which is caught as the
            // next activity started for a result.
            app.tap(fieldName)
            val picker = app.waitFor("the document picker") { shadowOf(app.activity).nextStartedActivityForResult }
            // Answers the picker with RESULT_OK and the file's uri, as if the user had chosen it.
            shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            // Each try idles first so the upload can go on, then passes only when the field's
            // value is a list of exactly one file named like the local one.
            app.waitFor("the file saved on the task") {
                app.idle()
                val values = api("GET", "tasks/$task").getJSONArray("properties")
                (0 until values.length()).map { values.getJSONObject(it) }.firstOrNull { it.getLong("id") == property }
                    ?.optJSONArray("value")?.takeIf { it.length() == 1 && it.getJSONObject(0).optString("name") == file.name }
            }
        } finally {
            // Deleting a property is a PUT with deleted set to true, not a DELETE.
            api("PUT", "custom_properties", """{"entity_type":"Task","properties":[{"id":$property,"deleted":true}]}""")
            api("DELETE", "tasks/$task")
        }
    }
}
