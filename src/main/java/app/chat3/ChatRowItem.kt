/*
 * Chat row contract exposing bit flags and a task, where withFlags returns a row for new flags.
 */
package app.chat3

import app.items3.DecorationHolder
import app.task.MessageTask

internal interface ChatRowItem : DecorationHolder {

    val flags: Int

    val task: MessageTask

    fun withFlags(flags: Int): ChatRowItem
}
