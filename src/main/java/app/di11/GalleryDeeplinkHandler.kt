/*
 * Opens the gallery screen for a deeplink, acting only on TripleLongParcel deeplinks, the single
 * type it reports.
 */
package app.di11

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.parcel.TripleLongParcel
import co.quateto.gallery.GalleryActivity
import kotlin.reflect.KClass
import com.bluelinelabs.conductor.Router

class GalleryDeeplinkHandler : DeeplinkNavigator {

	override fun navigateTo(router: Router, deeplink: Deeplink) {
		// Any other deeplink type is ignored silently.
		if (deeplink is TripleLongParcel) {
			// When the router is not attached to an activity there is nothing to start from, so
			// nothing happens.
			router.getActivity()?.let { activity ->
				GalleryActivity.start(activity, deeplink)
			}
		}
	}

	override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> {
		return arrayOf(TripleLongParcel::class)
	}

}
