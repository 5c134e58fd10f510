/*
 * Creates and edits a client through the form's EditText fields and checks what the server stores.
 * openClientForm must run first: it signs in, opens contacts, taps createContactButton and picks
 * position 0 of the choice dialog, leaving ClientScreen on top. Fields are addressed by position
 * among the shown, enabled EditTexts of the top screen, so indexes follow the form's layout order.
 */
package app.client

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.attachment.field.OrganizationFieldItem
import app.contacts.ContactsHostScreen
import app.main.MainController
import client.screen.ClientHostScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Creating a client from the contacts host and editing it on its card: saved as typed, field errors on their fields. */
@RunWith(RobolectricTestRunner::class)
class ClientFormTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    private fun client(id: Long) = api("GET", "clients/$id").getJSONObject("data")

    /** The [index]th text field shown on the top screen. */
    private fun AppDriver.field(index: Int): EditText = waitFor("field $index") {
        // Recomputed on each poll, so a field that appears late is still found.
        // drop(index).firstOrNull() gives null while too few fields are shown, which keeps waitFor
        // polling.
        activity.topScreen?.view?.let { root -> views(root).filterIsInstance<EditText>().filter { it.isShown && it.isEnabled }.drop(index).firstOrNull() }
    }

    /** Types [text] into the [index]th field and leaves it, as a user moving on does. */
    private fun AppDriver.enter(index: Int, text: String) {
        val edit = field(index)
        edit.requestFocus()
        edit.setText(text)
        // The rename test waits on the server right after this helper, so losing focus is the step
        // the edit relies on to be saved.
        edit.clearFocus()
        idle()
    }

    /** Opens the new-client form from the contacts host, as a user does. */
    private fun AppDriver.openClientForm() {
        signIn("admin@romashka.test", "admin123")
        waitFor("main", 20_000) { activity.topScreen as? MainController }
        activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        tap(activity.getString(R.string.profile_section_contacts))
        waitFor("contacts host") { activity.topScreen as? ContactsHostScreen }
        waitForView<View>(R.id.createContactButton).performClick()
        // The first item of the latest AlertDialog's list is clicked directly. idle() then lets
        // the form open.
        waitFor("client choice") { ShadowDialog.getLatestDialog() as? AlertDialog }.listView.performItemClick(null, 0, 0)
        idle()
        waitFor("the client form") { activity.topScreen as? client.screen.ClientScreen }
    }

    @Test
    fun aNewClientIsSavedAsTypedAndATakenPhoneShowsOnItsField() {
        val app = AppDriver()
        app.openClientForm()
        val name = "Новый клиент ${System.nanoTime()}"
        app.field(0).setText(name)
        app.idle()
        // On the new form the name is set with no focus change, and createButton sends it. The
        // card that follows gives the new id.
        app.waitForView<View>(R.id.createButton).performClick()
        val card = app.waitFor("the created client's card", 20_000) { app.activity.topScreen as? ClientHostScreen }
        val id = card.screenParameters.id
        app.waitFor("created") { client(id).takeIf { it.getString("full_name") == name } }

        val renamed = "$name (изм.)"
        // Field 0 of the card must already hold the saved name before the rename. This keeps the
        // rename from being typed into a field that is still loading.
        app.waitFor("name field") { app.field(0).takeIf { it.text.toString() == name } }
        app.enter(0, renamed)
        app.waitFor("renamed on the server") { client(id).takeIf { it.getString("full_name") == renamed } }

        app.enter(1, "+79031112233")
        // The error shows on the TextInputLayout that wraps field 1, found by walking up its
        // parents. The number is the one the card test shows on an existing client's info page.
        val phoneLayout = generateSequence(app.field(1).parent) { it.parent }.filterIsInstance<TextInputLayout>().first()
        app.waitFor("the error on the phone field") { phoneLayout.error?.toString()?.takeIf { it == "Клиент с таким телефоном уже есть" } }
    }

    @Test
    fun theOrganizationNameFieldsEndIconPicksAnExistingOrganization() {
        val app = AppDriver()
        app.openClientForm()
        val field = app.waitFor("the organization field") {
            val lists = app.views().filterIsInstance<RecyclerView>().filter { it.isShown }
            lists.flatMap { list -> (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) } }
                .filterIsInstance<OrganizationFieldItem.Holder>().firstOrNull()
                ?: null.also { lists.forEach { it.scrollBy(0, it.height / 2) } }
        }
        // The name field's end icon shows and opens the picker of existing organizations.
        app.waitFor("the end icon") { field.organizationName.inputLayout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).takeIf { it.isShown } }.performClick()
        app.waitFor("the organization picker") { app.activity.topScreen as? select.organizations.SelectOrganizationsFragment }
        app.tapRow("ООО «Вектор»", nested = true)
        app.waitForView<View>(R.id.submitButton).performClick()
        // Picking a row and pressing submitButton returns to ClientScreen. The form must then show
        // the picked organization.
        app.waitFor("back on the form") { app.activity.topScreen as? client.screen.ClientScreen }
        app.waitFor("the picked organization on the field") { app.withText("ООО «Вектор»") }
    }
}
