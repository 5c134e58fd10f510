/*
 * Receives Firebase Cloud Messaging callbacks and hands each message's data map and each new token
 * to one MessagingComponent created with the service.
 */
package com.belbero.cloudservices.play

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.messaging.MessagingComponent

class MessagingService : FirebaseMessagingService() {
    private val dispatcher = MessagingComponent()
    override fun onMessageReceived(msg: RemoteMessage) {
        dispatcher.onMessageReceived(msg.data)
    }

    override fun onNewToken(token: String) {
        dispatcher.onNewToken(token)
    }
}
