/*
 * Serializable wrapper that holds one RecordData under the data key.
 */
package com.belbero.player

import kotlinx.serialization.Serializable

@Serializable
class Record(
    val data: RecordData,
)
