/*
 * Exercises request 30000's conversation screen and checks each step both on screen and on the
 * server. openRequest first resets the request over PUT to active, read and unassigned, so every
 * test starts from the same state whatever an earlier run left. It then signs in and delivers the
 * intent MainActivity builds for an InboxCallTarget. requestAction opens the actions sheet through
 * the clickable title and taps an item by its text.
 */
package app.client

import app.callrecord.InboxCallTarget
import app.client.activity.ClientActivityScreen
import app.main.MainController
import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.Toolbar
import client.screen.ClientHostScreen
import co.quateto.core.MainActivity
import co.quateto.core.ui.view.ClickableToolbarView
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import co.quateto.messenger.view.MessageInputView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A client request's conversation (ClientActivityScreen): messages, sending, the request's actions. */
@RunWith(RobolectricTestRunner::class)
class ClientRequestTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    private fun request() = api("GET", "inboxes/30000")

    /** Signs in and opens request 30000 as a notification's link does. */
    private fun openRequest(): AppDriver {
        apiCall("PUT", "inboxes/30000", """{"inbox":{"status":"active","read":true,"responsible_user_id":null}}""")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        // callActivityOnNewIntent hands the intent to the activity already running rather than
        // starting another, so the driver keeps its activity.
        android.app.Instrumentation().callActivityOnNewIntent(app.activity, MainActivity.createIntent(app.activity, InboxCallTarget(30000)))
        app.idle()
        app.waitFor("conversation") { app.activity.topScreen as? ClientActivityScreen }
        return app
    }

    /** Opens the request's actions from the title and taps [action]. */
    private fun AppDriver.requestAction(action: String) {
        waitFor("title") { activity.findViewById<ClickableToolbarView>(R.id.clickToolbar)?.takeIf { it.isClickable } }.performClick()
        idle()
        tap(action)
    }

    @Test
    fun messagesShowAndAReplyGoesOutOnTheChosenChannel() {
        val app = openRequest()
        app.waitFor("the client's message") { app.withText("Здравствуйте! Доставка в Казань есть?") }
        val input = app.waitForView<MessageInputView>(R.id.inputView)
        val reply = "Да, доставляем ${System.nanoTime()}"
        input.input.setText(reply)
        app.idle()
        input.sendButton.performClick()
        // The check reads the raw body of chat 30002's messages, apiCall's second value, rather
        // than the screen. The nanoTime suffix makes a match from an earlier run impossible.
        app.waitFor("sent") { if (apiCall("GET", "messages?chat_id=30002").second.contains(reply)) true else null }
        app.waitFor("shown") { app.withText(reply) }

        // The reply-channel button lists the request's messenger contacts; the next reply goes there.
        val channels = app.waitFor("channel button") { (0 until input.buttonsLayout.childCount).map { input.buttonsLayout.getChildAt(it) }.firstOrNull { it.isShown } }
        channels.performClick()
        app.idle()
        app.tap("Telegram: olga_tg")
        val second = "Адрес пришлите, пожалуйста ${System.nanoTime()}"
        input.input.setText(second)
        app.idle()
        input.sendButton.performClick()
        app.waitFor("sent on the channel's chat") { if (apiCall("GET", "messages?chat_id=30002").second.contains(second)) true else null }
    }

    @Test
    fun archiveReopenSnoozeAssignUnassignAndMarkUnreadChangeTheRequest() {
        val app = openRequest()
        app.requestAction("В архив")
        app.waitFor("archived") { request().takeIf { it.getString("status") == "inactive" } }
        // Tapping the archive banner reopens the request. The wait two lines down also requires
        // the banner to leave the screen.
        app.tap("Обращение в архиве. Нажмите, чтобы вернуть его во входящие")
        app.waitFor("reopened") { request().takeIf { it.getString("status") == "active" } }
        app.waitFor("reopened in the app") { if (app.withText("Обращение в архиве. Нажмите, чтобы вернуть его во входящие") == null) true else null }
        app.requestAction("Назначить на меня")
        // optLong gives 0 for a null assignee, so only a stored user id of 1 passes.
        app.waitFor("assigned") { request().takeIf { it.optLong("responsible_user_id") == 1L } }
        // The sheet is built from the request as the app has it then, so it is opened again until the assignee has reached it.
        app.waitFor("the unassign action") {
            app.activity.findViewById<ClickableToolbarView>(R.id.clickToolbar).performClick()
            app.idle()
            // A sheet without the unassign item is dismissed before the next poll. Each try then
            // opens a fresh sheet rather than stacking dialogs.
            app.withText("Снять ответственного") ?: null.also { ShadowDialog.getLatestDialog()?.dismiss(); app.idle() }
        }.performClick()
        app.idle()
        // isNull is true both for an explicit JSON null and for a missing key.
        app.waitFor("unassigned") { request().takeIf { it.isNull("responsible_user_id") } }
        app.requestAction("Отметить непрочитанным")
        app.waitFor("unread") { request().takeIf { !it.getBoolean("read") } }
        app.requestAction("Отложить")
        // Snoozing needs a time from a second sheet before the server reports status snoozed.
        app.tap("Завтра")
        app.waitFor("snoozed") { request().takeIf { it.getString("status") == "snoozed" } }
    }

    @Test
    fun theClientCardsInboxItemOpensTheClientsConversation() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        // An ACTION_VIEW link opens client 30010's card. The inbox item is triggered by id only
        // after the wait has seen it visible.
        android.app.Instrumentation().callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse("quateto://client/30010")))
        app.idle()
        val card = app.waitFor("card") { app.activity.topScreen as? ClientHostScreen }
        val toolbar = card.view!!.findViewById<Toolbar>(R.id.toolbar)
        app.waitFor("inbox item") { toolbar.menu.findItem(R.id.menu_inbox)?.takeIf { it.isVisible } }
        toolbar.menu.performIdentifierAction(R.id.menu_inbox, 0)
        app.waitFor("conversation") { app.activity.topScreen as? ClientActivityScreen }
        app.waitFor("the client's chat message") { app.withText("Ольга просит перезвонить после обеда") }
    }
}
