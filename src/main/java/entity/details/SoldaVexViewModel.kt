/*
 * Holds the deals data source for one entity, built from its id and type and given the job
 * inherited from TaggedCoroutineHost.
 */
package entity.details

import app.soldavex.SoldaVexDataSource
import app.navigation.TaggedCoroutineHost
import com.belbero.model.properties.EntityType

/**
 * ViewModel for the entity deals screen.
 */
class SoldaVexViewModel(
    id: Long,
    entityType: EntityType
) : TaggedCoroutineHost() {

    val deals: SoldaVexDataSource = SoldaVexDataSource(id, entityType, job)
}
