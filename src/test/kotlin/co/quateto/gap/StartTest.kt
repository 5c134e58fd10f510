/*
 * Runs the app's start-up paths under Robolectric against the server that apiCall and pushTokens
 * reach: sign-in from the promo to every main tab, wrong passwords, a telephony user name, a
 * stored session, a suspended employee, log-out and a dropped socket. Each test makes its own
 * AppDriver and moves on only by waiting. waitFor polls its lambda until it returns non-null and
 * then returns that value, so `as?` casts and `if (...) true else null` act as its conditions. A
 * test that changes server state restores it in finally, and the @After ends the driver before the
 * next test makes its own.
 */
package co.quateto.gap

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.blocking.BlockingScreen
import app.deals.kanban2.DealsKanbanScreen
import app.discussions.DiscussionsScreen
import app.main.MainController
import app.notifications.pushTokens
import app.route.SocketClient
import app.profile.screen.ProfileScreen
import app.tasks2.ChatTasksFragment
import com.belbero.model.bootstrap.Blocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start as a user runs it, against the server stand-in. `startSignInAndOpenEveryTab` is also
 * the README's start command: it writes a screenshot of each screen under app/target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    /**
     * JUnit runs this after every test, whether it passed or failed, so each test's AppDriver is
     * ended before the next test builds one.
     */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun startSignInAndOpenEveryTab() {
        // Each plan call sets the whole plan, so this undoes any paidPlan left by an earlier test
        // before the promo and the tabs are captured.
        unpaidPlan() // what a new company sees
        val app = AppDriver()
        // The cast gives null while another screen is on top, so waitFor keeps polling until the
        // promo is the top screen.
        app.waitFor("promo") { app.activity.topScreen as? login.PromoScreen }
        app.screenshot("1-promo")
        app.signIn("admin@romashka.test", "admin123")
        // Reaching the main tabs after sign-in gets a longer timeout (20_000) than the default.
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        // Each pair holds a bottom-menu item id and the screen class its tab must show; the tabs
        // are clicked and captured in this order.
        val tabs = listOf(
            R.id.menu_main_item_deals to DealsKanbanScreen::class,
            R.id.menu_main_item_discussions to DiscussionsScreen::class,
            R.id.menu_main_item_leads to leads.LeadsHostScreen::class,
            R.id.menu_main_item_tasks to ChatTasksFragment::class,
            R.id.menu_main_item_profile to ProfileScreen::class,
        )
        for ((item, screen) in tabs) {
            app.activity.findViewById<View>(item).performClick()
            // The screen is looked up by class among app.tabScreens(), and the wait is labelled
            // with the class's simple name.
            app.waitFor(screen.simpleName!!) { app.tabScreens().firstOrNull { screen.isInstance(it) } }
            // A fixed pause after the tab's screen appears, before its screenshot is written.
            Thread.sleep(300)
            app.screenshot("2-tab-" + screen.simpleName)
        }
    }

    @Test
    fun wrongPasswordShowsTheLoginError() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "wrong")
        // The same string resource the app shows for a failed sign-in is searched for among the
        // views.
        app.waitFor("error") { app.withText(app.activity.getString(R.string.login_login_error)) }
        // The failed sign-in must leave the login screen on top rather than move to another
        // screen.
        assertTrue(app.activity.topScreen is login.LoginScreen)
    }

    @Test
    fun aTelephonyUserNameSignsInThroughItsServiceAndAWrongPasswordShowsTheLoginError() {
        val app = AppDriver()
        // The user name has no email form; its first, wrong password must fail with the ordinary
        // login error.
        app.signIn("maria.pbx", "wrong")
        app.waitFor("error") { app.withText(app.activity.getString(R.string.login_login_error)) }
        // Only the password is retyped; the user name stays in its field for the second attempt.
        app.type(R.id.password, "pbx-maria")
        app.activity.findViewById<View>(R.id.signIn).performClick()
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        val settings = org.koin.core.context.GlobalContext.get().get<app.config.AppSettings>()
        // readCurrent is suspending, so runBlocking reads the stored current settings, whose id
        // must be 2 after this sign-in.
        assertEquals(2L, kotlinx.coroutines.runBlocking { settings.settingsService.readCurrent().id })
    }

    @Test
    fun aStoredSessionStartsStraightAtTheMainTabs() {
        val first = AppDriver()
        first.signIn("dmitry@romashka.test", "dmitry123")
        first.waitFor("main", 20_000) { first.activity.topScreen as? MainController }
        // Finishing the activity does not go through log-out, so whatever the sign-in stored is
        // still there for the second driver.
        first.activity.finish()
        // The app is opened again: the splash finds the stored session and skips the sign-in.
        val again = AppDriver()
        again.waitFor("main again", 20_000) { again.activity.topScreen as? MainController }
    }

    @Test
    fun anEmployeeTheAdminSuspendedSeesBlockingAndItsLogOutReturnsToTheStart() {
        // The admin suspends Тимур as the employees screen does (CompanyRepository.disableEmployee).
        apiCall("PUT", "panel/employees/36001/disable", "{}")
        // The finally block re-enables the employee even when an assertion fails, so later
        // sign-ins as this user are not blocked.
        try {
            val app = AppDriver()
            app.signIn("timur@romashka.test", "timur123")
            val blocking = app.waitFor("blocking", 20_000) { app.activity.topScreen as? BlockingScreen }
            // The blocking screen receives its reason in its args under "BLOCKING"; a suspension
            // must arrive as USER_SUSPENDED.
            assertEquals(Blocking.USER_SUSPENDED, blocking.args.getSerializable("BLOCKING"))
            app.screenshot("3-blocking")
            // The blocking screen's action button must lead back to the promo, which the next wait
            // checks.
            app.activity.findViewById<View>(R.id.actionButton).performClick()
            app.waitFor("promo after log-out") { app.activity.topScreen as? login.PromoScreen }
        } finally {
            apiCall("PUT", "panel/employees/36001/enable", "{}")
        }
    }

    @Test
    fun logOutFromProfileClearsTheSessionAndThePushRegistration() {
        val app = AppDriver()
        app.signIn("maria@romashka.test", "maria123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        // This device's push token (the Firebase stand-in's), registered on the server after the sign-in
        val token = com.google.firebase.messaging.FirebaseMessaging.getInstance().token.result
        // The token is registered asynchronously after sign-in, so the test polls the server's
        // token list for the user until it appears.
        app.waitFor("the push token registered") { if (token in pushTokens("maria")) true else null }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        // The profile's edit button has to be clicked before the log-out action text can be
        // tapped.
        app.waitForView<View>(R.id.edit).performClick()
        app.tap(app.activity.getString(R.string.profile_logout_action))
        val dialog = app.waitFor("dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }
        // Log-out runs only after the confirmation dialog's positive button is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.waitFor("promo after log-out") { app.activity.topScreen as? login.PromoScreen }
        val settings = org.koin.core.context.GlobalContext.get().get<app.config.AppSettings>()
        // After log-out the stored current settings id must read -1.
        assertEquals(-1L, kotlinx.coroutines.runBlocking { settings.settingsService.readCurrent().id })
        // LogoutWorker takes the token off the server once WorkManager sees a connected network: the system reports
        // one to the connectivity callbacks of the context WorkManager runs in.
        val connectivity = androidx.work.impl.WorkManagerImpl.getInstance(app.activity).applicationContext
            .getSystemService(android.net.ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // The capabilities mark the network as both having internet and being validated.
        val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // setNetworkCapabilities only changes what the shadow reports, so every registered
        // callback is called by hand to learn of the change.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        // The test ends only once the server no longer lists the token, or fails when waitFor
        // times out.
        app.waitFor("the push token off the server") { if (token !in pushTokens("maria")) true else null }
    }

    @Test
    fun connectionBarShowsWhileTheSocketIsDisconnected() {
        val app = AppDriver()
        app.signIn("olga@romashka.test", "olga123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        val bar = app.activity.findViewById<View>(R.id.connection_view)
        // The bar is hidden (GONE) while the socket is connected, so the test first waits for that
        // state.
        app.waitFor("connected") { bar.takeIf { it.visibility == View.GONE } }
        // The connection drops: the socket client's own disconnect handling runs.
        val socketFlow = SocketClient::class.java.getDeclaredField("socketFlow").apply { isAccessible = true }
        val flow = socketFlow.get(org.koin.core.context.GlobalContext.get().get<SocketClient>()) as kotlinx.coroutines.flow.StateFlow<*>
        // The flow holds something other than a Socket until the client has made one, so the cast
        // is polled.
        val socket = app.waitFor("socket") { flow.value as? io.socket.client.Socket }
        socket.disconnect()
        app.waitFor("bar shown") { bar.takeIf { it.visibility == View.VISIBLE } }
        // Tapping the visible bar must show a dialog, which is checked and then dismissed.
        bar.performClick()
        val dialog = app.waitFor("dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        // Reconnecting the same socket must hide the bar again.
        socket.connect()
        app.waitFor("connected again") { bar.takeIf { it.visibility == View.GONE } }
    }
}
