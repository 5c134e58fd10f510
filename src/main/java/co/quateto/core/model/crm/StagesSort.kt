/*
 * Serializable list of stage ids, written as the JSON array stage_ids in array order.
 */
package co.quateto.core.model.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class StagesSort(@SerialName("stage_ids") val stageIds: Array<Long>)
