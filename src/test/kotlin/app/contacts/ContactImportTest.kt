/*
 * Tests importing a client from the phone's contacts under Robolectric. A fake contacts provider,
 * registered under the contacts authority, answers the app's queries with one name and one phone.
 * The test opens the create-contact choice and follows the permission request through
 * DexterActivity, granting READ_CONTACTS. It then answers the ACTION_PICK with a contact URI and
 * waits for the duplicate-phone message. Each step waits on what the previous one started, so the
 * order matters.
 */
package app.contacts

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import com.karumi.dexter.DexterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Importing a client from the phone's contacts: permission, the system picker, the server's duplicate check. */
@RunWith(RobolectricTestRunner::class)
class ContactImportTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** The phone's contacts provider holding one contact whose phone a seeded client already has. */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        // Chooses a cursor by URI. Any URI whose first path segment is contacts gets one row with
        // the display name. The phone data URI gets one row with a normalized and a formatted
        // number. Every other URI, the email query included, gets an empty cursor, so the contact
        // has no email.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            when {
                uri.pathSegments.first() == "contacts" -> MatrixCursor(arrayOf(ContactsContract.Contacts.DISPLAY_NAME)).apply { addRow(arrayOf("Аня")) }
                uri == Phone.CONTENT_URI -> MatrixCursor(arrayOf(Phone.NORMALIZED_NUMBER, Phone.NUMBER)).apply { addRow(arrayOf("+79034445566", "8 903 444-55-66")) }
                else -> MatrixCursor(arrayOf(Email.ADDRESS))
            }
        // Type lookups and writes return null or 0 and change nothing.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun importingAContactWhosePhoneIsTakenShowsTheDuplicateDialog() {
        // The provider is registered before AppDriver starts the app, so the app's contacts
        // queries during the test reach PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.tap(app.activity.getString(R.string.profile_section_contacts))
        app.waitFor("contacts host") { app.activity.topScreen as? ContactsHostScreen }
        app.waitForView<View>(R.id.createContactButton).performClick()
        val choice = app.waitFor("client choice") { ShadowDialog.getLatestDialog() as? AlertDialog }
        // Position 1, the second choice, leads into the import from contacts that the rest of the
        // test follows.
        choice.listView.performItemClick(null, 1, 1)
        // Dexter asks for the permission from its own activity, then the system contact picker opens.
        val ask = app.waitFor("permission request") {
            // nextStartedActivity hands out and removes each started intent in turn until none is
            // left. The first one for DexterActivity is kept, and any taken before it are dropped.
            generateSequence { application.nextStartedActivity }.firstOrNull { it.component?.className == DexterActivity::class.java.name }
        }
        // setup() takes the built activity through create, start and resume, and that is where it
        // asks for the permission.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, ask).setup().get()
        val request = app.waitFor("the system permission dialog") { shadowOf(dexter).lastRequestedPermission }
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        // The grant is recorded before the result is delivered, so a later permission check agrees
        // with the PERMISSION_GRANTED that the result reports.
        application.grantPermissions(Manifest.permission.READ_CONTACTS)
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val pick = app.waitFor("contact picker") { shadowOf(app.activity).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The reply goes back with the picker's own intent, so it matches the pending request. The
        // id 16001 only has to form a well-formed contacts URI, since PhoneContacts answers every
        // URI under contacts alike.
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 16001)))
        // The number in the message has the form of the provider's NORMALIZED_NUMBER, not its
        // formatted NUMBER.
        app.waitFor("duplicate phone dialog") { app.withText("Клиент с телефоном +79034445566 уже есть") }
    }
}
