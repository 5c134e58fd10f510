/*
 * Gson envelope whose single data key holds the returned SpamData record.
 */
package co.quateto.core.model

import com.google.gson.annotations.SerializedName

data class SpamResponse(@SerializedName("data") val data: SpamData)
