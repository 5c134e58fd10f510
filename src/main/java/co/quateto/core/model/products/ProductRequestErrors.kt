/*
 * Sends each API error of a failed product request to the callback for its field path. Property
 * errors first read the property's id from a JSON details string, and any unmatched field goes to
 * unknown.
 */
@file:JvmName("ProductRequestKt")

package co.quateto.core.model.products

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.belbero.model.product.Product
import com.belbero.networking.LoadResult
import org.koin.core.context.GlobalContext

fun LoadResult.Failure<Product>.productError(
    nameError: (String) -> Unit,
    priceError: (String) -> Unit,
    unitsError: (String) -> Unit,
    propertyError: (Long, String) -> Unit,
    unknown: (String) -> Unit,
) {
    apiErrors.forEach {
        when(it.field) {
            "customer_item.name" -> nameError.invoke(it.message)
            "customer_item.price" -> priceError.invoke(it.message)
            "customer_item.units" -> unitsError.invoke(it.message)
            "property.value" -> {
                // A property error with no details, or with details that lack an "id", reaches no
                // callback at all.
                it.details?.let { json ->
                    val key = JsonParser.parseString(json).asJsonObject
                        .let { json ->
                            val gson: Gson = GlobalContext.get().get()
                            // The id is decoded as a boxed Long, so a missing or JSON-null "id"
                            // becomes null instead of throwing.
                            gson.fromJson(json.get("id"), Long::class.javaObjectType)
                        }
                    key?.let { number ->
                        propertyError.invoke(number, it.message)
                    }
                }
            }
            else -> unknown.invoke(it.message)
        }
    }
}
