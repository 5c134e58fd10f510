/*
 * Turns app deeplinks into actions outside the app. Image URIs and the two billing markers open in
 * a custom tab. Phone, email and phone-note links start dial, send-to and WhatsApp view intents.
 * getDeeplinkTypes lists the six classes this navigator is registered for.
 */
package deeplink.handler

import android.content.Intent
import android.net.Uri
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.parcel.EmailParcel
import app.parcel.ImageUriHolder
import app.parcel.MarkerFlagA
import app.parcel.PhoneNote
import app.parcel.PhoneParcel
import app.res.R
import app.ui4.openInCustomTab
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass
import parcel.PaymentDestination

internal class DeeplinkHandler : DeeplinkNavigator {
    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> =
        arrayOf(ImageUriHolder::class, PhoneParcel::class, EmailParcel::class, PhoneNote::class, MarkerFlagA::class, PaymentDestination::class)

    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // Without an attached activity the deeplink is dropped without any notice.
        val context = router.activity ?: return
        when (deeplink) {
            is ImageUriHolder -> deeplink.uri.openInCustomTab(context)
            // The subscription and a failed payment: the company's billing page (the billing stand-in serves it)
            is MarkerFlagA, is PaymentDestination -> Uri.parse(context.getString(R.string.base_url) + "/billing").openInCustomTab(context)
            else -> {
                // The inner `when` returns early for any other type, so startActivity is never
                // called with no intent.
                context.startActivity(
                    when (deeplink) {
                        is PhoneParcel -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:${deeplink.phone}"))
                        is EmailParcel -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${deeplink.email}"))
                        is PhoneNote -> {
                            // A present note is put into the client_appeal string. A null note
                            // uses the wording without a name.
                            val message = deeplink.note?.let { context.getString(R.string.client_appeal, it) } ?: context.getString(R.string.client_appeal_without_name)
                            // Phone and message are URL-encoded, so spaces, `&` or `+` in them
                            // cannot break the query string.
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=${Uri.encode(deeplink.phone)}&text=${Uri.encode(message)}"))
                        }
                        else -> return
                    }
                )
            }
        }
    }
}
