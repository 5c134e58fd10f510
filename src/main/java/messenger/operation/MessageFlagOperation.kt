/*
 * Sets the 4/8/16 flag of the leading chat rows to the given flags, scanning from index 0 until a
 * row carries a flag from a stop mask chosen by the new flags.
 */
package messenger.operation

import app.chat3.ChatRowItem
import app.chat3.MessageFlags
import app.items3.DecoratedItem
import app.items3.ItemAdapter
import app.items3.Operation

class MessageFlagOperation(private val flags: Int) : Operation<DecoratedItem<*>> {
    override suspend fun execute(adapter: ItemAdapter<DecoratedItem<*>>) {
        // Stop mask: 16 when the new flags are 8 or 16, 8 and 16 combined when they are 4, and 62
        // for anything else.
        var threshold: Int = 16
        if (flags == 4) {
            threshold = MessageFlags.addFlag(8, 16)
        } else if (flags != 8 && flags != 16) {
            threshold = 62
        }

        for (i in 0..<adapter.adapterItemCount) {
            val item = adapter.getAdapterItem(i)
            if (item !is ChatRowItem) continue

            if (MessageFlags.hasAnyFlag(item.flags, threshold)) break
            // 28 covers the flag values 4, 8 and 16.
            if (!MessageFlags.hasAnyFlag(item.flags, 28)) continue


            val removedOld = MessageFlags.removeFlag(item.flags, 28)
            val added = MessageFlags.addFlag(removedOld, flags)
            adapter.set(i, item.withFlags(added) as DecoratedItem<*>)
        }
    }
}
