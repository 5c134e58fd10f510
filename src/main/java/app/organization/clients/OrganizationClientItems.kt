package app.organization.clients

import android.content.Context
import app.inbox2.ClientInbox
import app.inbox2.ContactItem

/** Rows for the organization's clients. */
fun ContactItem.Companion.createItems(clients: List<ClientInbox>, context: Context) =
    ContactItem.buildItems(clients, emptyList(), context)
