/*
 * Registers a Koin factory that builds a new SoldaVexViewModel from both injected parameters on
 * each request.
 */
package app.di12

import com.belbero.model.properties.EntityType
import entity.details.SoldaVexViewModel
import org.koin.dsl.module

val viewModelModule = module {
    factory { (longValue: Long, type: EntityType) ->
        SoldaVexViewModel(longValue, type)
    }
}
