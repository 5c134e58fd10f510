/*
 * Turns URI strings into parcels through the app's parse extension on Uri and checks each parcel's
 * type and ids. Unknown hosts, another scheme, non-numeric ids and a path missing its id all give
 * null.
 */
package app.parcel

import android.net.Uri
import app.callrecord.ClientCallTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own URIs (scheme `quateto`) become their parcels; anything else becomes null. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    /** The scheme comes from AppFeatures, which reads it through the Koin that App started. */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    private fun parse(uri: String) = Uri.parse(uri).parse()

    @Test
    fun knownUrisBecomeTheirParcels() {
        val chat = parse("quateto://chat/12") as EntityLink
        assertEquals(12L, chat.primaryId)
        // Without a third path segment the tertiary id is -1.
        assertEquals(-1L, chat.tertiaryId)
        // The second number of a discussions link becomes the tertiary id.
        assertEquals(34L, (parse("quateto://discussions/12/34") as EntityLink).tertiaryId)
        assertEquals(5L, (parse("quateto://deals/5/details") as LongIdParcel2).value)
        assertEquals(7L, (parse("quateto://organization/7") as OrganizationRef).id)
        assertEquals(9L, (parse("quateto://client/9") as ClientCallTarget).clientId)
        assertTrue(parse("quateto://login/promo") is MarkerParcel)
    }

    @Test
    fun unknownOrForeignUrisBecomeNull() {
        assertNull(parse("quateto://nowhere/1"))
        assertNull(parse("https://chat/12"))
        assertNull(parse("quateto://chat/not-a-number"))
        // A known-looking host with a non-numeric segment where the id stands still gives null.
        assertNull(parse("quateto://deal/edit"))
    }
}
