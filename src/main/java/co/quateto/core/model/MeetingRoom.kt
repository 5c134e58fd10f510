/*
 * Serializable model holding only a meeting room's URL, which decoding requires.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class MeetingRoom(val url: String)
