package com.belbero.model.bootstrap

import kotlinx.serialization.Serializable

/** Visibility flags for app sections; only `school` is modelled. */
@Serializable
public class VisibleSections(
    public val school: Boolean,
)
