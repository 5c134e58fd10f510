/*
 * Turns supported deeplinks into Conductor screen changes on the given router, and
 * getDeeplinkTypes declares which classes it accepts. LabelHolder goes through navigate while the
 * other three go through replace, and the blocking and main screens take their argument from the
 * deeplink.
 */
package app.di

import app.blocking.BlockingScreen
import app.main.MainController
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.navigation.replace
import app.parcel.BlockingState
import app.parcel.LabelHolder
import app.parcel.MarkerParcel
import app.parcel.OptionalTypeHolder
import kotlin.reflect.KClass
import login.LoginScreen
import login.PromoScreen
import com.bluelinelabs.conductor.Router

class DeeplinkRouter : DeeplinkNavigator {

	override fun navigateTo(router: Router, deeplink: Deeplink) {
		// Any other Deeplink subtype falls to the empty else branch and causes no navigation.
		when (deeplink) {
			is LabelHolder -> {
				router.navigate(LoginScreen())
			}

			is MarkerParcel -> {
				router.replace(PromoScreen())
			}

			is BlockingState -> {
				router.replace(BlockingScreen(deeplink.blocking))
			}

			is OptionalTypeHolder -> {
				router.replace(MainController(deeplink.type))
			}

			else -> {
			}
		}
	}

	/**
	 * Keep this in step with the when branches above, or a listed type reaches the empty else.
	 */
	override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(
			LabelHolder::class,
			OptionalTypeHolder::class,
			MarkerParcel::class,
			BlockingState::class
		)
}
