package adapter

/**
 * Defines the strategy how to trigger the notify update calls
 */
public interface ChangeStrategy {
    /**
     * Called after the oldCount items starting at position have been replaced by newCount items.
     * Both strategies here always return false.
     */
    public fun apply(
        fastAdapter: ItemAdapter<*>,
        oldCount: Int,
        newCount: Int,
        position: Int,
    ): Boolean

    public companion object SINGLETON_HOLDER {
        /**
         * Notifies changed items in place and inserts or removes the difference at the end.
         */
        @JvmField
        public val MOVE_STRATEGY: ChangeStrategy = object : ChangeStrategy {
            override fun apply(
                fastAdapter: ItemAdapter<*>,
                oldCount: Int,
                newCount: Int,
                position: Int,
            ): Boolean {
                // Example: oldCount 5, newCount 3, position 10 marks 10..12 changed and removes
                // 13..14.
                if (oldCount > newCount) {
                    if (newCount > 0) {
                        fastAdapter.notifyItemRangeChanged(position, newCount)
                    }
                    // When newCount is 0, this is the only notification sent.
                    fastAdapter.notifyItemRangeRemoved(position + newCount, oldCount - newCount)
                } else if (oldCount > 0) {
                    fastAdapter.notifyItemRangeChanged(position, oldCount)
                    if (oldCount < newCount) {
                        fastAdapter.notifyItemRangeInserted(position + oldCount, newCount - oldCount)
                    }
                } else if (oldCount == 0) {
                    fastAdapter.notifyItemRangeInserted(position, newCount)
                } else {
                    // Reached only when oldCount is negative.
                    fastAdapter.notifyDataSetChanged()
                }
                return false // not consumed
            }
        }

        /**
         * Will shift the items on changes
         */
        @JvmField
        public val SHIFT_STRATEGY: ChangeStrategy = object : ChangeStrategy {
            override fun apply(
                fastAdapter: ItemAdapter<*>,
                oldCount: Int,
                newCount: Int,
                position: Int,
            ): Boolean {
                if (oldCount > newCount) {
                    if (newCount > 0) {
                        fastAdapter.notifyItemRangeChanged(position, newCount)
                    }
                    fastAdapter.notifyItemRangeRemoved(position + newCount, oldCount - newCount)
                } else if (oldCount > 0 && oldCount < newCount) {
                    fastAdapter.notifyItemRangeChanged(position, oldCount)
                    fastAdapter.notifyItemRangeInserted(position + oldCount, newCount - oldCount)
                } else if (oldCount == 0) {
                    fastAdapter.notifyItemRangeInserted(position, newCount)
                } else {
                    fastAdapter.notifyDataSetChanged()
                }
                return false // not consumed
            }
        }
    }
}
