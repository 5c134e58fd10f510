package co.quateto.gap

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import co.quateto.core.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Drives the app as a user would under Robolectric: starts MainActivity, waits for what the server
 * stand-in answers (real threads) while the main looper runs, finds views by their text, taps and
 * types, and writes screenshots under target/.
 */
class AppDriver {
    init {
        org.robolectric.shadows.ShadowLog.stream = System.out
        // On a device the manifest's androidx.startup provider starts WorkManager; Robolectric runs
        // no providers. Once per test JVM: a second initialize is refused.
        runCatching {
            androidx.work.WorkManager.initialize(org.robolectric.RuntimeEnvironment.getApplication(), androidx.work.Configuration.Builder().build())
        }
        // No browser here serves Custom Tabs, as on a device without one.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
            .declareActionUnbindable(androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        // Each earlier test's App start planted a CrashlyticsTree in Timber's process-wide forest: late
        // in the suite every log line went out some 80 times, slowing the flows past their waits. Only
        // the tree of this test's App (Robolectric started it before the test) stays.
        timber.log.Timber.forest().dropLast(1).forEach { timber.log.Timber.uproot(it) }
        // The app's SnackbarHelper (one object per process) hands snackbars on one at a time; a snackbar
        // an earlier test left showing never gets its dismiss call (its activity is never destroyed), so
        // it would keep this test's snackbars queued for good. A new process starts with none showing.
        val snackbars = app.parcel.SnackbarHelper::class.java
        (snackbars.getDeclaredField("isShowing").apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
        (snackbars.getDeclaredField("pendingSnackbars").apply { isAccessible = true }.get(null) as java.util.Queue<*>).clear()
    }
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    init {
        current = this
    }

    internal companion object {
        private var current: AppDriver? = null

        /**
         * Ends the test's app as closing it does. Its socket, which outlives Koin (a real process closes it at
         * sign-out), is closed, so that its events reach no later test. Its activity is destroyed, which cancels
         * its screens' work and takes its views off the window (work that finished late drew them during the next
         * test's start, before that test had an application). Then Koin stops.
         */
        fun end() {
            closeSocket(org.koin.core.context.GlobalContext.getOrNull()?.get())
            current?.controller?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
            current = null
            org.koin.core.context.stopKoin()
        }
    }

    /** Runs the main looper until [condition] gives non-null, or fails after [timeoutMs]. */
    fun <T : Any> waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()?.let { return it }
            if (System.currentTimeMillis() > end) {
                screenshot("timeout")
                throw AssertionError("timed out waiting for $what")
            }
            Thread.sleep(20)
        }
    }

    fun views(root: View = activity.window.decorView): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** A shown view whose text is [text], in the activity or in the dialog shown last. */
    fun withText(text: String): View? =
        (views() + (org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { views(it) } ?: emptySequence()))
            .firstOrNull { it is TextView && it.isShown && it.text?.toString() == text }

    fun tap(text: String) = waitFor("'$text'") { withText(text) ?: scrollLists(text) }.performClick().also { idle() }

    /** Scrolls each shown list further (from its end, back to its top) until [text] shows; null while it does not. */
    fun scrollLists(text: String): View? {
        views().filterIsInstance<androidx.recyclerview.widget.RecyclerView>().filter { it.isShown }
            .forEach { if (it.canScrollVertically(1)) it.scrollBy(0, it.height / 2) else it.scrollToPosition(0) }
        idle()
        return withText(text)
    }

    /** Taps the [index]th action of the action sheet shown last (its words are hidden names with no text). */
    fun sheetAction(index: Int) = waitFor("an action sheet") { org.robolectric.shadows.ShadowDialog.getLatestDialog() as? dialog.ActionSheetDialog }
        .findViewById<ViewGroup>(dialog.ViewIds.actionContainer)!!.getChildAt(index).performClick().also { idle() }

    fun <V : View> waitForView(id: Int): V = waitFor("view $id") { activity.findViewById<V>(id)?.takeIf { it.isShown } }

    /** Types [text] into the first edit field inside the view [id]. */
    fun type(id: Int, text: String) {
        val field = waitForView<View>(id)
        val edit = (field as? EditText) ?: views(field).filterIsInstance<EditText>().first()
        edit.setText(text)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Hands [intent] to the running activity, as the platform does for a link or a notification tapped while the app is open. */
    fun newIntent(intent: android.content.Intent) = android.app.Instrumentation().callActivityOnNewIntent(activity, intent)

    /** Opens the deeplink [url] in the running activity. */
    fun openLink(url: String) = newIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))

    /** Draws the window into target/screenshots/[name].png. */
    fun screenshot(name: String) {
        idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Signs in from the promo screen as a user does: Login, e-mail, password, the sign-in button. */
fun AppDriver.signIn(email: String, password: String) {
    waitFor("promo") { activity.topScreen as? login.PromoScreen }
    tap("Войти")
    waitFor("login") { activity.topScreen as? login.LoginScreen }
    type(R.id.login, email)
    type(R.id.password, password)
    activity.findViewById<View>(R.id.signIn).performClick()
}

/** Taps the list row that shows [text] ([nested]: the text sits inside the row, else it is the row). */
fun AppDriver.tapRow(text: String, nested: Boolean = false) {
    var view: View = waitFor("row '$text'") {
        // A row, not a group header that may carry the same words.
        views().firstOrNull { it is TextView && it.isShown && it.text.toString() == text && (nested || it.parent is androidx.recyclerview.widget.RecyclerView) }
            ?: null.also { views().filterIsInstance<androidx.recyclerview.widget.RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) } }
    }
    while (view.parent !is androidx.recyclerview.widget.RecyclerView) view = view.parent as View
    view.performClick()
    idle()
}

/** The screens the main screen's tab router shows. */
fun AppDriver.tabScreens() = (activity.topScreen as? app.main.MainController)
    ?.childRouters?.flatMap { it.backstack }?.map { it.controller }.orEmpty()

/** The screen on top of the activity's router. */
val Activity.topScreen get() = (this as MainActivity).router?.backstack?.lastOrNull()?.controller

/**
 * Closes [socket], running the main looper meanwhile and waiting 5 s at most: the close waits for the event
 * handler that holds the socket's lock, and a handler that awaits the main thread finishes only while the looper
 * runs, or never, once a new test has cleared the looper's queue (no later event gets through that socket then).
 */
private fun closeSocket(socket: app.route.SocketClient?) {
    val closing = socket?.closeSocket() ?: return
    val end = System.currentTimeMillis() + 5_000
    while (!closing.isCompleted && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Signs in as admin and waits for the deals kanban, the tab the app opens on. */
fun AppDriver.signInAtKanban() {
    signIn("admin@romashka.test", "admin123")
    waitFor("kanban", 20_000) { tabScreens().firstOrNull { it is app.deals.kanban2.DealsKanbanScreen } }
}

/** Picks the funnel [name] on the kanban, as a user does: the funnel switcher, then the funnel's row. */
fun AppDriver.pickFunnel(name: String) {
    waitFor("funnel switcher") { activity.findViewById<View>(R.id.clickableToolbar)?.takeIf { it.isShown } }.performClick()
    waitFor("funnels sheet") { activity.topScreen as? deals.funnels.DealsFunnelsScreen }
    tapRow(name, nested = true)
}
