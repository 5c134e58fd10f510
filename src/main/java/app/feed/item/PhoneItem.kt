/*
 * Builds feed rows for virtual phones, each showing its masked number and name joined by a middle
 * dot. createItems puts a header, built from a string resource, before the rows and gives every
 * row a divider and a 56 left offset. It then takes the divider off the last row and gives that
 * row a bottom shadow and an 8 bottom offset. Each item owns one mask, which the holder fills,
 * reads and clears on every bind.
 */
package app.feed.item

import android.content.Context
import android.view.View
import android.widget.TextView
import co.quateto.core.model.VirtualPhone
import app.items3.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import res.ItemLayouts
import res.ItemTypeIds
import ru.tinkoff.decoro.Mask
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.slots.PredefinedSlots

class PhoneItem(val phone: VirtualPhone) : DecoratedItem<PhoneItem.PhoneItemHolder>() {

    class PhoneItemHolder(itemView: View) : FastAdapter.ViewHolder<PhoneItem>(itemView) {


        override fun bindView(item: PhoneItem, payloads: List<Any>) {

            // The mask is shared by the item, so it is reset after formatting the number
            item.getNumberSlot().insertFront(item.phone.phoneNumber)
            (itemView as TextView).text  = listOf(item.getNumberSlot().toString(), item.phone.name).joinToString(" · ")
            item.getNumberSlot().clear()
        }

        override fun unbindView(item: PhoneItem) {}
    }

    private val layoutId: Int = ItemLayouts.PHONE_LAYOUT

    override val layoutRes: Int
        get() = layoutId

    override fun generateId(): Long {
        // The id is derived only from the phone's hashCode, so it is unaffected by the mask or by
        // decoration.
        return phone.hashCode().toLong()
    }

    override val type: Int
        get() = ItemTypeIds.PHONE_ITEM_TYPE

    private val numberSlot: Mask = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER)

    fun getNumberSlot(): Mask {
        return numberSlot
    }

    override fun getViewHolder(itemView: View): PhoneItemHolder {
        return PhoneItemHolder(itemView)
    }

    companion object {
        private fun createHeader(ctx: Context, title_text: Int): HeaderItem {
            val title = ctx.getString(title_text)
            return HeaderItem(title)
        }
        fun createItems(numbers: List<VirtualPhone>,
                        ctx: Context,
                        title_text: Int
        ): List<DecoratedItem<*>> {
            // The also step reaches only the phone rows, not the header. With an empty numbers
            // list, lastOrNull returns null, so the chain is skipped and the result is the header
            // alone.
            return listOf(createHeader(ctx, title_text)) + numbers.map {
                PhoneItem(it).divider(true).setLeftOffset(56)
            }.also { items ->
                items.lastOrNull()
                    ?.bottomShadow(true)
                    ?.setBottomOffset(8)
                    ?.divider(false)
            }
        }
    }
}
