/*
 * Checks that files management shows downloaded storage by file type and removes it all. The test
 * writes one downloaded document straight into the local file store taken from the dependency
 * container. It then follows the profile menu and preferences to the files row, catches the
 * activity that row starts, and builds that activity itself with the same intent. The test is done
 * once the screen shows its empty view and the store reads back empty.
 */
package app.files.management

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import app.profile.preferences.PreferencesScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import com.belbero.files.management.FilesManagementActivity
import com.belbero.files.storage.FileType
import com.belbero.files.storage.LocalFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.LocalFileDataStore

/** Files management, opened from the preferences' files row: storage used by type, remove all. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {

    /**
     * Ends the driver after each test, pass or fail.
     */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun storageIsShownByTypeAndRemovedAll() {
        val app = AppDriver()
        app.signIn("olga@romashka.test", "olga123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        // A document downloaded earlier (2048 bytes).
        val store = GlobalContext.get().get<LocalFileDataStore>()
        runBlocking { store.update { setOf(LocalFile("doc-1", "file:///doc-1.pdf", FileType.DOCUMENT, 2048)) } }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.tapRow(app.activity.getString(R.string.profile_section_settings))
        app.waitFor("preferences") { app.activity.topScreen as? PreferencesScreen }
        app.tapRow(app.activity.getString(R.string.pref_files), nested = true)
        // The files row starts an activity instead of pushing a screen. Its intent is taken and
        // the activity is built from it, since the test does not start it by itself.
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(FilesManagementActivity::class.java.name, intent.component!!.className)

        val files = Robolectric.buildActivity(FilesManagementActivity::class.java, intent).setup().get()
        // Walks the activity's view tree level by level. Each level is the children of the one
        // before, and the walk ends when a level is empty. It is true if any shown TextView
        // contains the text.
        fun shown(text: String) = files.window.decorView.let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().any { it is TextView && it.isShown && it.text.toString().contains(text) }
        }
        // Waits for the document type's label as the sign that the 2048-byte record is listed.
        app.waitFor("document size") { shown(app.activity.getString(R.string.file_type_document)).takeIf { it } }
        files.findViewById<View>(R.id.remove_all).performClick()
        app.waitFor("emptied") { files.findViewById<View>(R.id.empty).takeIf { it.isShown } }
        // The store itself must be empty, not just the screen.
        assertTrue(runBlocking { store.readCurrent() }.isEmpty())
    }
}
