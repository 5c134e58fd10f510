package app.adapter2

/**
 * Keeps the first view holder factory registered for each type: FastAdapter's factory cache.
 */
typealias ViewHolderFactoryRegistry<ItemVHFactory> = com.mikepenz.fastadapter.utils.DefaultItemVHFactoryCache<ItemVHFactory>
