/*
 * Turns deeplinks into Conductor navigation: navigateTo matches the deeplink's type and pushes the
 * screen for it, building a ContactRequest where that screen needs one. getDeeplinkTypes lists the
 * same three types that the when handles. A deeplink of any other type matches no branch, so
 * nothing is navigated.
 */
package app.di6

import app.callrecord.ClientCallTarget
import app.callrecord.InboxCallTarget
import app.client.activity.ClientActivityScreen
import client.screen.ClientHostScreen
import client.screen.ClientScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.ContactMessage
import com.bluelinelabs.conductor.Router
import org.koin.core.component.KoinComponent
import kotlin.reflect.KClass

class DeeplinkHandler : DeeplinkNavigator, KoinComponent {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        when (deeplink) {
            is ClientCallTarget -> {
                // Only the client id is set; every other ContactRequest field keeps its default.
                router.navigate(
                    ClientHostScreen(
                        ContactRequest(id = deeplink.clientId)
                    )
                )
            }

            is ContactMessage -> {
                // The id is left at its default of -1, so this request describes a new client that
                // is being created.
                router.navigate(
                    ClientScreen(
                        ContactRequest(
                            phone = deeplink.phone,
                            phoneId = deeplink.endTime,
                            phoneVerified = deeplink.archived,
                            email = deeplink.email,
                            emailId = deeplink.startTime,
                            emailVerified = true,
                            source = deeplink.source,
                            organizationId = deeplink.organizationId,
                            notifyCreated = deeplink.archived,
                        )
                    )
                )
            }

            is InboxCallTarget -> {
                router.navigate(ClientActivityScreen(deeplink.inboxId))
            }
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(
            ClientCallTarget::class,
            ContactMessage::class,
            InboxCallTarget::class,
        )
}
