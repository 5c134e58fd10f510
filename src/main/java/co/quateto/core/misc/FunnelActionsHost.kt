package co.quateto.core.misc

/**
 * A screen that acts on a deal of a funnel: it asks through the chat dialogs ([archiveChat],
 * [deleteChat]) before the deal is archived or deleted.
 */
interface FunnelActionsHost : DialogHost
