/*
 * Counts ACTIVE and NOT_CONFIGURED as activated; null, INACTIVE and BLOCKED are not.
 */
@file:JvmName("AddonsKt")

package com.belbero.model.addon

val AddonStatus?.isActivated get() = this == AddonStatus.ACTIVE || this == AddonStatus.NOT_CONFIGURED
