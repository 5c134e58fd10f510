package messenger

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import navigation.push
import app.parcel.EntityLink
import kotlin.reflect.KClass
import routing.RootRouter

object DeeplinkHandler : DeeplinkNavigator {
    override fun navigateTo(
        router: RootRouter,
        deeplink: Deeplink,
    ) {
        // Only EntityLink opens a chat. Other deeplinks do nothing, and getDeeplinkTypes lists
        // just this type.
        when (deeplink) {
            is EntityLink -> router.push(
                ChatScreen(
                    entityId = deeplink.primaryId,
                    userId = deeplink.secondaryId,
                    message = deeplink.title,
                    attachment = deeplink.attachments,
                    commentId = deeplink.tertiaryId,
                ),
            )
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> {
        return arrayOf(EntityLink::class)
    }
}
