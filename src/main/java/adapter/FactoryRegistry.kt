package adapter

/**
 * A Registry where to register and get ViewHolderFactories: FastAdapter's factory cache.
 */
typealias FactoryRegistry<ItemVHFactory> = com.mikepenz.fastadapter.IItemVHFactoryCache<ItemVHFactory>
