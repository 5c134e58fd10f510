package adapter

/**
 * defines a basic Factory for a [RecyclerView.ViewHolder] given the parent [ViewGroup]: FastAdapter's view holder factory.
 */
typealias ViewHolderFactory<VH> = com.mikepenz.fastadapter.IItemVHFactory<VH>
