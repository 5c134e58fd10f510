package app.event

import app.bridge.ActionCommand

/**
 * Sent to every handler that takes it once event [items] are shown, so each loads the internals
 * (contacts and the like) of the items that are its own.
 */
class EventItemsMatcher(val items: List<ItemExtras>) : ActionCommand
