package adapter

/**
 * Defines the strategy how to trigger the notify update calls: FastAdapter's adapter notifier.
 */
typealias ChangeStrategy = com.mikepenz.fastadapter.IAdapterNotifier
