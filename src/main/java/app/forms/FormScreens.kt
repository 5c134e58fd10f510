package app.forms

import app.analytics.EntityKind
import app.navigation.Deeplink
import app.parcel.ContactMessage
import app.parcel.RectBounds

/**
 * The new-client form, opened through its registered navigator, starting in [organizationId];
 * [lockOrganization] does not reach the form.
 */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun ContactFormScreen(source: EntityKind, organizationId: Long, lockOrganization: Boolean): Deeplink =
    ContactMessage(source, organizationId = organizationId)

/**
 * The new-deal form, opened through its registered navigator. Its bounds parcel holds no
 * organization yet, so [organizationId] does not reach the form.
 */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun DealFormScreen(organizationId: Long): Deeplink = RectBounds()
