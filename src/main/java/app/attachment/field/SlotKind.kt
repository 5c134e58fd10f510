/*
 * Lists three slot kinds: PRIMARY, ADDITIONAL and NONE.
 */
package app.attachment.field

enum class SlotKind { PRIMARY, ADDITIONAL, NONE }
