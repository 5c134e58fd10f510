/*
 * Binds CoreMarker to the NotificationProvider singleton, so both names resolve to one object.
 */
package app.di8

import app.notifications.NotificationProvider
import co.quateto.core.misc.CoreMarker
import org.koin.dsl.module

val CoreModule = module {
    single<CoreMarker>{
        get<NotificationProvider>()
    }
}
