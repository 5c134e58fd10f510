/*
 * Routes every API error of a failed Tag load to one of two callbacks by its code.
 */
@file:JvmName("TagKt")

package co.quateto.core.model

import com.belbero.model.tag.Tag
import com.belbero.networking.LoadResult

fun LoadResult.Failure<Tag>.tagErrors(
    onNameError: (String) -> Unit,
    onUnknown: (String) -> Unit
) = apiErrors.forEach { detail ->
    when (detail.code) {
        "custom_tag.error" -> onNameError.invoke(detail.message)
        else -> onUnknown.invoke(detail.message)
    }
}
