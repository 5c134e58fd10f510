/*
 * Signs in and checks the dynamic shortcuts published after the main screen appears. There must be
 * at least one and no more than SharingHandler allows. The first must carry the file share
 * category and a send intent that names its own id.
 */
package co.quateto.core.misc

import android.content.Intent
import androidx.core.content.pm.ShortcutManagerCompat
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** After sign-in the main screen offers the user's recent chats as direct-share targets. */
@RunWith(RobolectricTestRunner::class)
class ShareShortcutsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun recentChatsBecomeDirectShareShortcuts() {
        val app = AppDriver()
        app.signIn("maria@romashka.test", "maria123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        // takeIf maps an empty list to null, so waitFor keeps polling until at least one shortcut
        // is published.
        val shortcuts = app.waitFor("shortcuts") { ShortcutManagerCompat.getDynamicShortcuts(app.activity).takeIf { it.isNotEmpty() } }
        assertTrue(shortcuts.size <= SharingHandler.getMaxShortcutCount(app.activity))
        val first = shortcuts.first()
        assertTrue(SharingHandler.FILE_SHARE_TARGET_CATEGORY in first.categories.orEmpty())
        // Sharing to it sends the text to that chat.
        assertEquals(Intent.ACTION_SEND, first.intent.action)
        assertEquals(first.id, first.intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID))
    }
}
