/*
 * Routes deeplinks for the funnel screens by matching the deeplink's runtime type to a screen
 * pushed on the Conductor router. getDeeplinkTypes lists the same four types that navigateTo
 * handles.
 */
package app.funnel2

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.dortanex.DortaNexScreen
import app.parcel.LongHandleParcel
import app.parcel.LongParcel
import app.parcel.MarkerFlagH
import app.parcel.PairLongParcel
import com.bluelinelabs.conductor.Router
import funnel.create.CreateFunnelScreen
import funnel.screen.FunnelScreen
import funnel.stage.StageScreen
import kotlin.reflect.KClass

object FunnelDeeplinkHandler : DeeplinkNavigator {

    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // A deeplink of any other type matches no branch and nothing is navigated.
        when (deeplink) {
            is LongHandleParcel -> router.navigate(FunnelScreen(deeplink.handle))
            is MarkerFlagH -> router.navigate(CreateFunnelScreen())
            is LongParcel -> router.navigate(DortaNexScreen(deeplink.value))
            is PairLongParcel -> router.navigate(StageScreen(deeplink.second, deeplink.first))
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(
        LongHandleParcel::class,
        MarkerFlagH::class,
        LongParcel::class,
        PairLongParcel::class,
    )
}
