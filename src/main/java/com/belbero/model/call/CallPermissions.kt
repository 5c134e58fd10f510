package com.belbero.model.call

import kotlinx.serialization.Serializable

/** Whether the call may be edited and whether it may be listened to. */
@Serializable
public class CallPermissions(
    public val edit: Boolean,
    public val listen: Boolean,
)
