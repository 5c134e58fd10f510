package app.note.screen

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.LongFlagParcel
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

/**
 * Opens the chat note editor for `comment/chat/<id>` links: the parcel's first value is the chat
 * id, its flag whether the note may be edited.
 */
object NoteNavigator : DeeplinkNavigator {
    override fun getDeeplinkTypes(): Array<out KClass<out Deeplink>> = arrayOf(LongFlagParcel::class)

    override fun navigateTo(router: Router, deeplink: Deeplink) {
        if (deeplink is LongFlagParcel) router.navigate(NoteEditFragment(deeplink.timestamp, deeplink.flag))
    }
}
