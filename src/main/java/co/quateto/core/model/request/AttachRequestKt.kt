/*
 * Maps an Attach to an AttachRequest, copying name, key and size.
 */
@file:JvmName("AttachRequestKt")

package co.quateto.core.model.request

import com.belbero.model.attachment.Attach
import com.belbero.model.attachment.AttachType

/**
 * fileType defaults to the Attach's own attachType; callers may override it.
 */
fun Attach.toRequest(fileType: AttachType = attachType): AttachRequest = AttachRequest(
    name = name,
    key = key,
    size = size,
    fileType = fileType
)
