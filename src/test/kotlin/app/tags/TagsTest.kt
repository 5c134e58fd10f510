/*
 * Drives the app from sign-in to the tags list, which it opens by deep link. It then creates a tag
 * through the floating button's form and deletes that tag from its own form. Each screen change is
 * awaited by polling. waitFor hands back the first non-null value its block returns, so later
 * lines work with the screen or view it found.
 */
package app.tags

import android.view.View
import android.widget.EditText
import app.main.MainController
import app.tags.screen.TagScreen
import app.tags.screen2.TagsScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A property's tags, opened by its link, with a tag created, opened and deleted against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TagsTest {

    /**
     * Runs after every test in this class, whether the test passed or failed.
     */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun tagLinkListsThePropertysTagsAndATagIsCreatedAndDeleted() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.openLink("quateto://tags/group_tags")
        app.waitFor("tags screen") { app.activity.topScreen as? TagsScreen }
        app.waitFor("seeded tag") { app.withText("Бухгалтерия") }

        // The suffix is nanoTime modulo 100000, so it has at most five digits, for example 4271.
        // Repeated runs against the same server data therefore seldom reuse a name.
        val name = "Склад " + System.nanoTime() % 100000
        app.waitForView<View>(R.id.fab).performClick()
        app.waitFor("new tag form") { app.activity.topScreen as? TagScreen }
        app.waitFor("name field") { app.views().filterIsInstance<EditText>().firstOrNull { it.isShown } }.setText(name)
        app.tap("Создать тег")
        // The block yields non-null only when the list is the top screen again and shows the new
        // name. A form still on top keeps the poll going.
        app.waitFor("list with the new tag") { (app.activity.topScreen as? TagsScreen)?.let { app.withText(name) } }

        app.tapRow(name, nested = true)
        app.waitFor("tag form") { app.activity.topScreen as? TagScreen }
        app.waitForView<View>(R.id.tagDelete).performClick()
        app.tap("Удалить")
        // The block succeeds only when the list is back on top and the name is no longer found.
        // This covers both the confirmed deletion and the list's refresh.
        app.waitFor("list without the tag") { (app.activity.topScreen as? TagsScreen)?.takeIf { app.withText(name) == null } }
    }
}
