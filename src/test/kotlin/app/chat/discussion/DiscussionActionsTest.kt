/*
 * Robolectric tests of the discussion details screen: changing the avatar, adding a member,
 * archiving and leaving. Each test first creates a discussion through the api as a given owner and
 * posts a message to it, then opens its details from the chats list. Results are checked by
 * reading the discussion back from the server, and the teardown deletes every discussion the test
 * made.
 */
package app.chat.discussion

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import co.quateto.core.ui.view.avatar.AvatarImageView
import messenger.openChat
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Discussion details past the title and members' sheet: the avatar picked from the
 * gallery, members added through the user picker, the discussion archived and left. Each test works
 * on a discussion of its own, made through the stand-in's api.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class DiscussionActionsTest {

    /** The discussions this test made (id, its owner). */
    private val made = mutableListOf<Pair<Long, String>>()

    /**
     * Deletes as each discussion's owner; runCatching keeps one failed delete from stopping the
     * rest or AppDriver.end.
     */
    @After
    fun stopKoin() {
        // Gone again, so they do not push the seeded chats down the chats list of later tests.
        made.forEach { (id, user) -> runCatching { api("DELETE", "chats/$id", user = user) } }
        co.quateto.gap.AppDriver.end()
    }

    @Test
    fun anAvatarPickedFromTheGalleryBecomesTheDiscussions() {
        // Member id 2 is added alongside admin as the owner.
        val (app, id) = openDetails(newDiscussion("admin", 2))
        // A gallery app is at hand to answer the picker.
        val gallery = android.content.ComponentName("gallery.app", "gallery.app.Gallery")
        // A gallery activity is registered, with an intent filter for GET_CONTENT on images, so
        // the picker's intent has an activity to resolve to.
        shadowOf(app.activity.packageManager).addActivityIfNotPresent(gallery)
        shadowOf(app.activity.packageManager).addIntentFilterForActivity(gallery,
            android.content.IntentFilter(Intent.ACTION_GET_CONTENT).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*") })
        // Recorded so the wait below accepts only a dialog opened after this point.
        val before = ShadowDialog.getLatestDialog()
        app.waitFor("the photo button") { app.activity.findViewById<View>(R.id.button)?.takeIf { it.isShown } }.performClick()
        val picker = app.waitFor("picker") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== before && it.isShowing } }
        picker.listView.performItemClick(null, 1, 1L) // "from the gallery"
        app.idle()
        // A MediaStore row that stands for the picked image; its content is registered as the four
        // bytes in png.
        val picked = app.activity.contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            android.content.ContentValues().apply { put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "team.png"); put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png") })!!
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        shadowOf(app.activity.contentResolver).registerInputStream(picked, java.io.ByteArrayInputStream(png))
        val request = app.waitFor("gallery started") { shadowOf(app.activity).nextStartedActivityForResult }
        // Returns RESULT_OK with the picked URI to the request the app started, as the gallery
        // would.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Up to 20_000 wait for the server to store the avatar under this discussion's avatar
        // path.
        val url = app.waitFor("the avatar on the server", 20_000) { chat(id).optString("avatar_url").takeIf { "/chat_avatars/$id" in it } }
        // Downloads the stored avatar and expects the exact bytes that were picked.
        org.junit.Assert.assertArrayEquals(png, http.newCall(Request.Builder().url(url).build()).execute().body!!.bytes())
        // The header shows the picture sent (the app's local copy of it).
        app.waitFor("the picture in the header") {
            // The header's avatar URL must be a file: URI whose file holds the same bytes.
            app.activity.findViewById<AvatarImageView>(R.id.avatarView)?.avatar?.url?.takeIf { it.startsWith("file:") }
                ?.let { java.io.File(android.net.Uri.parse(it).path!!).readBytes() }?.takeIf { it.contentEquals(png) }
        }
    }

    @Test
    fun membersAddedThroughThePickerJoinTheDiscussion() {
        val (app, id) = openDetails(newDiscussion("admin", 2))
        app.waitFor("the add-members button") { app.activity.findViewById<View>(R.id.action_button)?.takeIf { it.isShown } }.performClick()
        app.waitFor("the user picker") { app.activity.topScreen as? selectusers.SelectUsersFragment }
        // Picks the user through the shared tapRow helper, with nested set.
        app.tapRow("Ольга Попова", nested = true)
        app.waitForView<View>(R.id.submitButton).performClick()
        // Polls the server until member_ids includes 4.
        app.waitFor("the member on the server") { chat(id).ids("member_ids").takeIf { 4L in it } }
        // Idles before each check so the details screen can redraw with the new member.
        app.waitFor("the member in the details") { app.idle(); (app.activity.topScreen as? DiscussionDetailsScreen)?.let { app.withText("Ольга Попова") } }
    }

    @Test
    fun archivingTakesTheDiscussionOffTheList() {
        // The name is kept because openDetails looks the discussion up by it.
        val name = newDiscussion("admin", 2)
        val (app, id) = openDetails(name)
        app.waitFor("the archive item") { app.activity.findViewById<View>(R.id.archive)?.takeIf { it.isShown } }.performClick()
        confirm(app)
        // takeIf turns false into null, so waitFor keeps polling until the details screen is no
        // longer on top.
        app.waitFor("the details closed") { app.idle(); (app.activity.topScreen !is DiscussionDetailsScreen).takeIf { it } }
        app.waitFor("the discussion off the server's list") { discussions().none { it.getLong("id") == id }.takeIf { it } }
    }

    @Test
    fun leavingTakesTheUserOffTheMembers() {
        // Owned by maria, with member 1.
        val (app, id) = openDetails(newDiscussion("maria", 1))
        app.waitFor("the leave item") { app.activity.findViewById<View>(R.id.leave)?.takeIf { it.isShown } }.performClick()
        confirm(app)
        app.waitFor("the details closed") { app.idle(); (app.activity.topScreen !is DiscussionDetailsScreen).takeIf { it } }
        // Reads the discussion as its owner and polls until 1 is gone from member_ids.
        app.waitFor("the user off the members") { chat(id, "maria").ids("member_ids").takeIf { 1L !in it } }
    }

    /** Taps the positive button of the confirmation dialog. */
    private fun confirm(app: AppDriver) {
        // Takes the latest dialog that is showing; earlier dialogs that have closed are ignored.
        val dialog = app.waitFor("the confirmation") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
    }

    /** Signs in as admin and opens the details of the discussion [name] from the chats tab. */
    private fun openDetails(name: String): Pair<AppDriver, Long> {
        // openChat signs in and opens the discussion with this name.
        val app = openChat(name)
        app.waitFor("the details item") { app.activity.findViewById<View>(R.id.action_chat_details)?.takeIf { it.isShown } }.performClick()
        app.waitFor("details screen") { app.activity.topScreen as? DiscussionDetailsScreen }
        // The id comes from admin's discussions, matched by name.
        return app to discussions().first { it.getString("name") == name }.getLong("id")
    }

    /**
     * Used only to download the avatar URL the server returns.
     */
    private val http = OkHttpClient()

    /** A new discussion of [user]'s with [memberId], with a message so it heads the chats list; its name. */
    private fun newDiscussion(user: String, memberId: Long): String {
        // The nanoTime remainder keeps the suffix to at most five digits.
        val name = "Обсуждение h6-" + System.nanoTime() % 100000
        val id = api("POST", "chats", """{"chat":{"name":"$name","member_ids":[$memberId]}}""", user).getJSONObject("data").getLong("id")
        // The posted message puts the discussion at the head of the chats list.
        api("POST", "messages?chat_id=$id", """{"message":{"content":"Начнём"}}""", user)
        // Recorded for deletion after the test.
        made += id to user
        return name
    }

    /** The discussions admin sees. */
    private fun discussions(): List<JSONObject> =
        api("GET", "chats?type=discussion&per=500").getJSONArray("records").let { r -> (0 until r.length()).map { r.getJSONObject(it) } }

    /**
     * Reads as admin unless another user is given.
     */
    private fun chat(id: Long, user: String = "admin"): JSONObject =
        api("GET", "chats/$id", user = user).getJSONObject("data")

    /**
     * The !! throws when the key is missing, so a reply with no member list fails the test at
     * once.
     */
    private fun JSONObject.ids(key: String): List<Long> =
        optJSONArray(key)!!.let { ids -> (0 until ids.length()).map { ids.getLong(it) } }
}
