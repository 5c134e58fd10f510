/*
 * Holds a list of Long IDs that Converters stores as comma-joined text.
 */
package app.chats.converter

class IdList(val ids: List<Long>)
