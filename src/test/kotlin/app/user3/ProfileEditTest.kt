/*
 * Changes one's own avatar. The test signs in, opens its own edit screen by link, and chooses the
 * gallery entry in the avatar dialog. It answers the gallery request with an image inserted into
 * the media store. Robolectric's shadows give the content resolver bytes for that URI and deliver
 * the pending activity result by hand. The test then waits for the server's image_url to contain
 * the user's avatar path.
 */
package app.user3

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.main.MainController
import app.user.edit.UserEditScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** One's own profile edited: a new avatar picked from the gallery reaches the server. */
@RunWith(RobolectricTestRunner::class)
class ProfileEditTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * Reads user 36001's record from the friends endpoint, as user "timur".
     */
    private fun me(): JSONObject = api("GET", "friends?ids[]=36001", user = "timur").getJSONArray("data").getJSONObject(0)

    private fun AppDriver.openOwnProfileEdit() {
        signIn("timur@romashka.test", "timur123")
        waitFor("main", 20_000) { activity.topScreen as? MainController }
        openLink("quateto://user/edit/36001")
        waitFor("edit screen") { activity.topScreen as? UserEditScreen }
    }

    @Test
    fun anAvatarPickedFromTheGalleryIsUploaded() {
        val app = AppDriver()
        app.openOwnProfileEdit()
        // The dialog shown before the tap is kept, so the picker is recognised as a new dialog and
        // not an earlier one.
        val before = ShadowDialog.getLatestDialog()
        app.waitFor("avatar button") { app.activity.findViewById<View>(R.id.avatar_button)?.takeIf { it.isShown } }.performClick()
        val picker = app.waitFor("picker") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== before && it.isShowing } }
        // Clicks list position 1 of the picker.
        picker.listView.performItemClick(null, 1, 1L) // "from the gallery"
        app.idle()
        // The gallery answers with the media store's URI of the picked image.
        val picked = app.activity.contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            android.content.ContentValues().apply { put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "avatar.png"); put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png") })!!
        // Registers the stream the content resolver returns when the app opens the picked URI.
        shadowOf(app.activity.contentResolver).registerInputStream(picked, java.io.ByteArrayInputStream(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())))
        // The app asks for the gallery with startActivityForResult; this waits until that request
        // is recorded.
        val request = app.waitFor("gallery started") { shadowOf(app.activity).nextStartedActivityForResult }
        // Sends RESULT_OK back to the activity with the picked URI as the intent's data, as a
        // gallery would.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The 20-second limit leaves time for the upload and the server's update.
        app.waitFor("the new avatar on the server", 20_000) { me().optString("image_url").takeIf { "/avatars/36001" in it } }
    }
}
