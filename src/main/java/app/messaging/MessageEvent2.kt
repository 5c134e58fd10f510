/*
 * Wraps a received message's key-value payload as an ActionCommand for handlers.
 */
package app.messaging

import app.bridge.ActionCommand

class MessageEvent(val data: Map<String, String>) : ActionCommand
