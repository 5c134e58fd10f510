/*
 * Opens a ChatScreen on the given Conductor router for EntityLink deeplinks, and reports
 * EntityLink as the only deeplink type it handles.
 */
package messenger

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.EntityLink
import kotlin.reflect.KClass
import com.bluelinelabs.conductor.Router

object DeeplinkHandler : DeeplinkNavigator {
    override fun navigateTo(
        router: Router,
        deeplink: Deeplink,
    ) {
        // Any other Deeplink type falls through this when and nothing happens. The link's primary,
        // secondary and tertiary ids become the chat id, thread id and target message id.
        when (deeplink) {
            is EntityLink -> router.navigate(
                ChatScreen(
                    chatId = deeplink.primaryId,
                    threadId = deeplink.secondaryId,
                    chatText = deeplink.title,
                    attachments = deeplink.attachments,
                    targetMessageId = deeplink.tertiaryId,
                ),
            )
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> {
        return arrayOf(EntityLink::class)
    }
}
