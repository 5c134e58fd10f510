/*
 * Serializable payload of key-value data points tagged with a source and a platform; the factory
 * builds it from a plain map.
 */
package co.quateto.core.model.company

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class DataPoints(
    val source: String,

    @SerialName("data_points")
    val dataPoints: List<DataPoint>,

    val platform: String
) {

    companion object {

        /**
         * Each map entry becomes one data point, in the map's iteration order, and platform is
         * always set to android.
         */
        fun create(source: String, dataPoints: Map<String, String>) = DataPoints(
            source = source,
            dataPoints = dataPoints.entries.map { DataPoint(it.key, it.value) },
            platform = "android"
        )
    }

    @Serializable
    class DataPoint(
        val key: String,
        val value: String
    )
}
