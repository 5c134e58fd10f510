package messenger

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen

/** Signs in as the seeded [user] (admin unless named) and opens the chat [name] from the chats tab. */
internal fun openChat(name: String, user: String = "admin"): AppDriver {
    val app = AppDriver()
    app.signIn("$user@romashka.test", "${user}123")
    app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
    app.activity.findViewById<View>(R.id.menu_main_item_discussions).performClick()
    app.idle()
    app.tapRow(name, nested = true)
    app.waitFor("chat screen") { app.activity.topScreen as? ChatScreen }
    return app
}

/** The row of the chat's message list that shows [text], or null. */
internal fun AppDriver.row(text: String): View? {
    idle()
    val list = activity.findViewById<RecyclerView>(R.id.list) ?: return null
    var view: View = views(list).firstOrNull { it is TextView && it.isShown && it.text.toString().contains(text) } ?: return null
    while (view.parent !== list) view = view.parent as View
    return view
}

/** Taps the message showing [text] and, in its actions sheet, [action]. */
internal fun AppDriver.messageAction(text: String, action: String) {
    waitFor("message '$text'") { row(text) }.performClick()
    idle()
    tap(action)
}
