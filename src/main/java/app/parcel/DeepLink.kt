/*
 * Maps an app-scheme URI to a navigation target: the authority picks the screen, and path segments
 * and query parameters give ids and flags. parse checks the scheme and runs parseLink inside
 * runCatching. Any failure in a branch, such as first() or last() on no segments, a non-numeric id
 * or an unknown enum name, then gives null, just as an unknown authority does.
 */
package app.parcel

import android.net.Uri
import app.analytics.EntityKind
import app.callrecord.ClientCallTarget
import app.config.AppFeatures
import app.main2.BaseMainFragment
import app.navigation.Deeplink
import com.belbero.model.properties.EntityType
import java.util.Locale

fun Uri.parse(): Deeplink? {
    if (scheme != AppFeatures.scheme) return null

    return runCatching {
        parseLink(pathSegments)
    }.getOrNull()
}

/**
 * authority is bound here so the grouped chat branch can tell deals from the other three
 * authorities.
 */
private fun Uri.parseLink(pathSegments: List<String>): Deeplink? = when (val authority = authority) {
    "tags" -> PropertyIdParcel(
        propertyId = pathSegments.last(),
    )

    "analytics" -> SingletonMarkerParcel()

    "leads" -> when (pathSegments.first()) {
        "email" -> LongKeyParcel(
            key = pathSegments.last().toLong(),
        )

        else -> null
    }

    "feed" -> MarkerFlagG()

    "deal" -> when (pathSegments.first()) {
        "create" -> RectBounds()

        else -> null
    }

    "company" -> MarkerFlagB()

    "organization" -> OrganizationRef(
        id = pathSegments.first().toLong()
    )

    "school" -> FlagTwoParcel()

    "main" -> {
        // route is matched to ContactKind names ignoring case; a missing or unmatched route gives
        // a null type, not a failure.
        val route = getQueryParameter("route")
        val entityType = route
            ?.let { r -> BaseMainFragment.ContactKind.entries.firstOrNull { it.name.equals(r, ignoreCase = true) } }
        OptionalTypeHolder(
            type = entityType,
        )
    }

    "channel" -> when (pathSegments.first()) {
        "create" -> MarkerFlagF()
        else -> null
    }

    "comment" -> when (pathSegments.first()) {
        "chat" -> {
            // Only "true" in any case gives true; absent or other text gives false.
            val isEditable = getQueryParameter("isEditable")?.toBoolean() ?: false
            LongFlagParcel(
                timestamp = pathSegments.last().toLong(),
                flag = isEditable,
            )
        }

        else -> null
    }

    "fields" -> when (val type = pathSegments.firstOrNull()) {
        // Upper-casing with Locale.ROOT keeps device language rules out of the enum name; a name
        // with no match throws and drops the link.
        null -> FlagMarkerParcel()
        else -> EntityTypeParcel(EntityType.valueOf(type.uppercase(Locale.ROOT)))
    }

    "subscription" -> MarkerFlagA()

    "task" -> when (val type = pathSegments.first()) {
        "create" -> TaskDraft()
        "lists" -> {
            // A missing chat_id becomes -1, but a non-numeric one throws and drops the link.
            val chatSessionId = getQueryParameter("chat_id")?.toLong()
                ?: -1L
            val isAdmin = getQueryParameter("has_permissions")?.toBoolean() ?: false

            TimestampFlagHolder(
                timestamp = chatSessionId,
                enabled = isAdmin,
            )
        }
        else -> TimestampHolder(type.toLong())
    }

    "user" -> when (val type = pathSegments.first()) {
        "edit" -> LongIdParcel(
            id = pathSegments.last().toLong()
        )

        else -> null
    }

    "login" -> when (pathSegments.firstOrNull()) {
        "promo" -> MarkerParcel()
        "register" -> UnitParcel2()
        // firstOrNull lets a login link with no segments reach LabelHolder instead of throwing.
        null -> LabelHolder()
        else -> null
    }

    "external" -> when (pathSegments.first()) {
        "dial" -> {
            // Missing phone or email parameters become empty strings; only the WhatsApp name stays
            // nullable.
            val phone = getQueryParameter("phone")
            PhoneParcel(
                phone = phone ?: "",
            )
        }

        "email" -> {
            val email = getQueryParameter("email")
            EmailParcel(
                email = email ?: "",
            )
        }

        "whatsapp" -> {
            val phone = getQueryParameter("phone")
            val fullName = getQueryParameter("full_name")
            PhoneNote(
                phone = phone ?: "",
                note = fullName,
            )
        }

        else -> null
    }

    "addons" -> UnitMarkerParcel()

    "client" -> when (val type = pathSegments.last()) {
        "create" -> {
            // Reached when the last segment is create; any other path, such as /42, takes its
            // first segment as the client id.
            val phone = getQueryParameter("phone")
            val email = getQueryParameter("email")

            ContactMessage(
                source = EntityKind.CLIENTS,
                phone = phone ?: "",
                email = email ?: "",
            )
        }

        else -> ClientCallTarget(
            clientId = pathSegments.first().toLong()
        )
    }

    "chat", "deals", "discussions", "dialogs" -> when {
        // Guards the last() below so a bare link returns null directly.
        pathSegments.isEmpty() -> null
        else -> when (val type = pathSegments.last()) {
            "important" -> MarkerFlagC()
            "details" -> {
                // For /15/details the id is 15; a path like /15/7 instead gives an EntityLink with
                // primaryId 15 and tertiaryId 7, and /15 alone gives tertiaryId -1.
                val entityId = pathSegments.first().toLong()
                when (authority) {
                    "deals" -> LongIdParcel2(
                        value = entityId,
                    )

                    else -> LongKeyParcel2(
                        value = entityId,
                    )
                }
            }

            else -> EntityLink(
                primaryId = pathSegments.first().toLong(),
                tertiaryId = pathSegments.getOrNull(1)?.toLongOrNull() ?: -1L,
            )
        }
    }

    else -> null
}
