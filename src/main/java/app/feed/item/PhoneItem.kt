package app.feed.item

import adapter.ItemAdapter
import android.content.Context
import android.view.View
import android.widget.TextView
import co.quateto.core.model.VirtualPhone
import app.items3.DecoratedItem
import res.ItemLayouts
import res.ItemTypeIds
import ru.tinkoff.decoro.Mask
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.slots.PredefinedSlots

class PhoneItem(val phone: VirtualPhone) : DecoratedItem<PhoneItem.PhoneItemHolder>() {

    /**
     * bindItem casts itemView to TextView, so the layout's root view must be a TextView.
     */
    class PhoneItemHolder(private val itemView: View) : ItemAdapter.ItemHolder<PhoneItem>(itemView) {


        override fun bindItem(item: PhoneItem, payloads: List<Any>) {

            // The mask is shared by the item, so it is reset after formatting the number
            item.getNumberSlot().insertFront(item.phone.phoneNumber)
            (itemView as TextView).text  = listOf(item.getNumberSlot().toString(), item.phone.name).joinToString(" · ")
            item.getNumberSlot().clear()
        }

        override fun unbindItem(item: PhoneItem) {}
    }

    private val layoutId: Int = ItemLayouts.PHONE_LAYOUT

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun generateId(): Long {
        // Equal phones get equal ids, because the id comes from the phone's hash.
        return phone.hashCode().toLong()
    }

    override fun getType(): Int {
        return ItemTypeIds.PHONE_ITEM_TYPE
    }

    /**
     * Each item has its own mask, and bindItem fills and clears it on every bind.
     */
    private val numberSlot: Mask = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER)

    fun getNumberSlot(): Mask {
        return numberSlot
    }

    override fun createViewHolder(itemView: View): PhoneItemHolder {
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
            // The list is the header, then one item per phone. With an empty list only the header
            // is returned.
            return listOf(createHeader(ctx, title_text)) + numbers.map {
                PhoneItem(it).withDivider(true).withLeftOffset(56)
            }.also { items ->
                items.firstOrNull()
                    ?.withBottomShadow(true)
                    ?.withBottomOffset(8)
                    ?.withDivider(false)
            }
        }
    }
}
