/*
 * Serializable holder for one stage id, written under the JSON key new_stage_id.
 */
package co.quateto.core.model.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class StageReplacement(@SerialName("new_stage_id") val newStageId: Long)
