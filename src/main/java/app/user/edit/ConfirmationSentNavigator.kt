package app.user.edit

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.parcel.EmailParcel2
import app.ui3.ToastMessage
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

/**
 * The profile edit screen's answer once the server has resent the confirmation letter: the
 * address the letter went to, told in a snackbar over the current screen.
 */
class ConfirmationSentNavigator : DeeplinkNavigator {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        val activity = router.activity ?: return
        if (deeplink is EmailParcel2) {
            ToastMessage(text = activity.getString(R.string.user_edit_confirmation_sent, deeplink.email))
                .show(activity.findViewById(android.R.id.content))
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(EmailParcel2::class)
}
