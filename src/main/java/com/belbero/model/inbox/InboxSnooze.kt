/*
 * Wraps an optional snooze time, serialized as snooze_at through a contextual DateTime serializer.
 */
package com.belbero.model.inbox

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class InboxSnooze(@SerialName("snooze_at") @Contextual val snoozeAt: DateTime?)
