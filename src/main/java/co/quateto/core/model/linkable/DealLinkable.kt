/*
 * Models what a deal can be linked to, a client or an organization, behind one sealed type. Each
 * case supplies an icon and a type label resource, plus a title and subtitle built with a Context.
 * A list can therefore render either case through the same four calls without checking which one
 * it holds.
 */
package co.quateto.core.model.linkable

import android.content.Context

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import res.Drawables
import app.res.StringIds

/**
 * Sealed, so a when over it must cover both Client and Organization.
 */
sealed class DealLinkable() {
    @DrawableRes
    abstract fun typeIcon(): Int

    @StringRes
    abstract fun typeText(): Int
    abstract fun title(context: Context): String
    abstract fun subtitle(context: Context): String

    class Client(
        val client: com.belbero.model.contact.Client
    ) : DealLinkable() {
        override fun typeIcon(): Int = Drawables.clientIcon

        override fun typeText(): Int = StringIds.linkableClient

        override fun title(context: Context): String =
            client.fullName

        override fun subtitle(context: Context): String =
            client.contactInfo(context)
    }

    class Organization(
        val organization: com.belbero.model.contact.Organization
    ) : DealLinkable() {
        override fun typeIcon(): Int = Drawables.organizationIcon

        override fun typeText(): Int = StringIds.linkableOrganization

        override fun title(context: Context): String =
            organization.nameOrPlaceholder(context)

        override fun subtitle(context: Context): String =
            organization.innOrPlaceholder(context)
    }
}
