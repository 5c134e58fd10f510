package app.navigation

import app.di.DeeplinkRouter
import app.parcel.BlockingState
import app.parcel.MarkerParcel
import app.parcel.OptionalTypeHolder
import com.belbero.model.bootstrap.Blocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The registry App's modules build: each navigator under the exact types it declares. */
@RunWith(RobolectricTestRunner::class)
class NavigatorRegistryTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun findsTheNavigatorOfEachDeclaredTypeOnly() {
        val registry = GlobalContext.get().get<NavigatorRegistry>()
        assertTrue(registry.getNavigator(MarkerParcel()) is DeeplinkRouter)
        assertTrue(registry.getNavigator(BlockingState(Blocking.USER_SUSPENDED)) is DeeplinkRouter)
        assertTrue(registry.getNavigator(OptionalTypeHolder()) is DeeplinkRouter)
        // A type no loaded module declares finds nothing, so the caller drops the link.
        assertNull(registry.getNavigator(object : Deeplink {
            override fun describeContents() = 0
            override fun writeToParcel(dest: android.os.Parcel, flags: Int) = Unit
        }))
    }
}
