/*
 * Turns client and organization inbox records into RecyclerView list items and binds each one to a
 * row view. The companion builders map ClientInbox and OrganizationTask lists to ContactItem
 * instances, add ActionButtonItem headers, and pass new Decorations to the last item of each group
 * and of the whole list. Holder sets the static text and placeholders in bindView, then calls
 * onItemAttached to collect the creator and contact-detail flows. It reuses child views of the
 * contact and tag containers by index and trims the surplus. Two items are equal only when their
 * id, text, kind, tags and decorations all match.
 */
package app.inbox2

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.deals.list.ActionButtonItem
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.items3.DecorationHolder
import app.items3.DecorationDiff
import app.items3.Decorations
import app.parcel.GlideHolder
import app.ui.ContextUtils
import app.ui.TextUtils
import app.ui.dpToPx
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.belbero.model.contact.Client
import com.belbero.model.contact.Organization
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import scroll.hint.LabelProvider

/**
 * The constructor is private, so instances come only from the companion builders. Each builder
 * gives a new item a divider by default.
 */
class ContactItem private constructor(
    private val title: CharSequence,
    private val subtitle: CharSequence? = null,
    private val relatedContacts: CharSequence? = null,
    private val details: ClientInboxSource,
    override var decorations: Decorations = Decorations()
) : DecoratedItem<ContactItem.Holder>(),
    LabelProvider,
    DecorationHolder {

    val id = details.clientId

    /**
     * Any details object that isn't a ClientInbox is treated as ORGANIZATION.
     */
    val kind = if (details is ClientInbox) ContactKind.CLIENT else ContactKind.ORGANIZATION

    override fun generateId(): Long {
        // Both id and kind are passed to the hash, so kind takes part in the adapter id as well as
        // the client id.
        return ContextUtils.hashCodeLong(id, kind)
    }

    override fun resolveLabel(context: Context): String {
        // Reads the first character of the already formatted title. For example, "anna" gives 'a',
        // and titlecase() turns it into "A".
        val firstChar = title.getOrNull(0)
        val label = firstChar?.titlecase()
        // Only an empty title reaches this fallback string.
        return label ?: context.getString(AppUtils.contactEmptyName)
    }

    override fun getViewHolder(v: View): Holder {
        return Holder(v)
    }

    override val type = ViewIds.viewType

    override val layoutRes: Int = LayoutRes.contactItem

    /**
     * Delegates to DecorationDiff.replaceDecorations. The builders call it on the last item of a
     * group or list to set its bottom shadow and offset.
     */
    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ContactItem) return false

        // Decorations count toward equality, so an item whose only change is its shadow or offset
        // is still unequal to its old copy.
        return other.id == id
                && other.title == title
                && other.subtitle == subtitle
                && other.relatedContacts == relatedContacts
                && other.kind == kind
                && other.details.tags == details.tags
                && decorations == other.decorations
    }

    override fun hashCode(): Int {
        // Decorations are left out of the hash. This still holds the contract, because items that
        // are equal have equal decorations and therefore the same remaining fields.
        return ContextUtils.hashCodeOf(id, title, subtitle, relatedContacts, kind, details.tags)
    }

    enum class ContactKind {
        CLIENT,
        ORGANIZATION
    }

    class Holder(root: View) : CoroutineViewHolder<ContactItem>(root) {
        /**
         * Each view is looked up once per holder and reused for every item this holder binds.
         */
        private val titleView = itemView.findViewById<TextView>(
            ViewIds.titleView
        )
        private val subtitleView = itemView.findViewById<TextView>(
            ViewIds.subtitleView
        )
        private val relatedView = itemView.findViewById<TextView>(
            ViewIds.relatedView
        )
        private val creatorLayout = itemView.findViewById<View>(
            ViewIds.creatorLayout
        )
        private val creatorAvatar = itemView.findViewById<ImageView>(
            ViewIds.creatorAvatar
        )
        private val creatorName = itemView.findViewById<TextView>(
            ViewIds.creatorName
        )
        private val contactsContainer = itemView.findViewById<ViewGroup>(
            ViewIds.contactsContainer
        )
        private val tagsContainer = itemView.findViewById<ChipGroup>(
            ViewIds.tagsContainer
        )

        private fun obtainContactView(index: Int): TextView {
            // getChildAt returns null past the last child. In that case a new row is inflated and
            // added at exactly this index, so indices stay contiguous as the loop walks upward.
            // Existing children are assumed to be TextViews.
            return contactsContainer.getChildAt(index)?.let { it as TextView } ?: run {
                LayoutInflater.from(contactsContainer.context)
                    .inflate(LayoutRes.contactView, contactsContainer, false)
                    .also { contactsContainer.addView(it, index) } as TextView
            }
        }

        private fun bindTags(item: ContactItem) {
            val tags = item.details.tags

            // An item with no tags hides the whole chip group. Any chips left from an earlier item
            // are still trimmed below.
            tagsContainer.isVisible = tags.isNotEmpty()
            // At most five tags become chips. Chip i reuses the child at index i when one exists.
            tags.take(5)
                .forEachIndexed { i, tag ->
                    val chip = obtainTagChip(i)
                    chip.text = tag.name
                    chip.chipBackgroundColor =
                        ColorStateList.valueOf(tag.color(tagsContainer.context))
                }
            removeOverflowChip()
            // Drop chips left over from a previously bound item
            val shownCount = minOf(tags.size, 5)
            // Runs after removeOverflowChip, so childCount here counts only real chips.
            if (tagsContainer.childCount > shownCount) {
                tagsContainer.removeViews(shownCount, tagsContainer.childCount - shownCount)
            }
            if (tags.size > 5) {
                tagsContainer.addView(createOverflowChip(tags.size - 5))
            }
        }

        private fun createOverflowChip(count: Int): TextView {
            return TextView(tagsContainer.context).apply {
                // This view tag is how removeOverflowChip finds the label again, both on the next
                // bind and in unbindView.
                tag = "overflow"
                text = "+$count"
                gravity = Gravity.CENTER
                TextViewCompat.setTextAppearance(this, TextStyles.overflowChip)
                setTextColor(ContextCompat.getColor(context, ContactDetailStyle.overflowTextColor))

                // The height is fixed at 28dp, converted to pixels, while the width wraps the "+N"
                // text.
                val heightPx = 28.dpToPx(resources)
                layoutParams = ChipGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    heightPx
                )
            }
        }

        private fun removeOverflowChip() {
            // findViewWithTag searches the group's children. Only one overflow label is expected,
            // since each bind removes it before it can add one.
            tagsContainer.findViewWithTag<View>("overflow")?.let { chip ->
                tagsContainer.removeView(chip)
            }
        }

        private fun obtainTagChip(index: Int): Chip {
            // Reuses the existing child at this index or creates a chip there. Only indices 0 to 4
            // are requested, which keeps the lookup clear of the overflow label that follows the
            // chips.
            return tagsContainer.getChildAt(index)?.let { it as Chip } ?: run {
                Chip(tagsContainer.context)
                    .also {
                        // The text colour is set only when a chip is created. Reused chips keep
                        // it, and only the text and background change per tag.
                        it.setTextColor(
                            ContextCompat.getColor(
                                tagsContainer.context,
                                ContactDetailStyle.chipTextColor
                            )
                        )
                        tagsContainer.addView(it, index)
                    }
            }
        }

        override fun onItemAttached(item: ContactItem) {
            val details = item.details
            // A userId of zero or less means there is no creator. In that case bindView has
            // already hidden the creator row, and no flow is collected.
            if (details.userId > 0) {
                // Each emitted user replaces the placeholder avatar and name background that
                // bindView set.
                collectSafely(details.userFlow, "creator") { user ->
                    creatorName.background = null
                    creatorName.text = user.displayName()

                    val image = user.glideImage()
                    GlideHolder.avatarGlide
                        .load(image.url)
                        .placeholder(image.placeholder(creatorAvatar.context))
                        .into(creatorAvatar)
                }
            }

            // Each emitted list rebinds rows 0 to n-1 in order and then trims the rest. Example: 3
            // existing rows and a 1-element list leave one row, removeViews(1, 2).
            collectSafely(
                details.contactDetails(),
                "contactDetails"
            ) { contacts ->
                contacts.forEachIndexed { i, contact ->
                    val view = obtainContactView(i)
                    var drawableId = contact.start
                    // A start of -1 together with empty text draws only the placeholder
                    // background. The view's text and drawable are cleared in that case.
                    if (drawableId == -1 && contact.value.isEmpty()) {
                        view.setBackgroundResource(AppHelper.contactBackground)
                        view.text = null
                        view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                    } else {
                        // Clears the placeholder background a reused view may still carry from the
                        // empty case above.
                        view.background = null
                        view.text = contact.value
                        // The tinted drawable is built from contact.start as the resource and
                        // contact.end as the tint argument, and is placed at the start edge of the
                        // row.
                        view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextUtils.getTintedDrawable(
                                contact.start,
                                view.context,
                                contact.end
                            ), null, null, null
                        )
                    }
                }
                if (contactsContainer.childCount > contacts.size) {
                    contactsContainer.removeViews(
                        contacts.size,
                        contactsContainer.childCount - contacts.size
                    )
                }
                // An empty list hides the container after any old rows have been removed.
                contactsContainer.isVisible = contacts.isNotEmpty()
            }
        }

        override fun bindView(item: ContactItem, payloads: List<Any>) {
            titleView.text = item.title
            // Visibility is set on every bind, so reused holders never keep a stale subtitle or
            // related line.
            subtitleView.isVisible = !item.subtitle.isNullOrEmpty()
            subtitleView.text = item.subtitle
            relatedView.isVisible = !item.relatedContacts.isNullOrEmpty()
            relatedView.text = item.relatedContacts

            // Without a creator the row is hidden here as well as in unbind.
            if (item.details.userId > 0) {
                creatorLayout.isVisible = true
                // These placeholders show until the creator flow in onItemAttached emits a user.
                creatorAvatar.setImageResource(AppHelper.creatorPlaceholder)
                creatorName.setBackgroundResource(AppHelper.creatorNameBackground)
            } else {
                creatorLayout.isVisible = false
            }
            bindTags(item)

            // Must come after the static binding above, so the flows overwrite the placeholders
            // and not the reverse.
            onItemAttached(item)
        }

        override fun unbindView(item: ContactItem) {
            // The superclass handles its own unbinding first. The contact rows and chips stay in
            // their containers for reuse, and only their visibility is reset here.
            super.unbindView(item)
            subtitleView.isVisible = false
            relatedView.isVisible = false
            contactsContainer.isVisible = false
            tagsContainer.isVisible = false
            creatorLayout.isVisible = false

            // The "+N" label is removed so a holder reused for an item with five or fewer tags
            // doesn't show it.
            removeOverflowChip()
        }
    }

    companion object {
        /**
         * Builds a flat list in this order: an optional clients header, then the client rows, then
         * an optional organizations header, then the organization rows. Empty inputs produce an
         * empty list.
         */
        fun buildItems(
            clients: List<ClientInbox>,
            organizations: List<OrganizationTask>,
            context: Context
        ): List<DecoratedItem<*>> {
            return mutableListOf<DecoratedItem<*>>().apply {
                if (clients.isNotEmpty()) {
                    // The header is added only for a non-empty section, so a section never shows a
                    // header without rows.
                    add(ActionButtonItem(textResId = AppUtils.clientsHeader))
                    clients.forEach { clientDetails ->
                        val client = clientDetails.client
                        add(
                            ContactItem(
                                title = buildName(client.fullName, context, null),
                                relatedContacts = buildClientSubtitle(client, context)
                                    ?.let { TextUtils.highlightText(it, context, null) },
                                details = clientDetails,
                                decorations = Decorations(divider = true)
                            )
                        )
                    }
                    // The last element here is always a ContactItem, because the section is
                    // non-empty. It gets a shadow and an 8dp bottom offset to close the section.
                    lastOrNull()?.let {
                        if (it is DecorationHolder) {
                            it.containsDecoration(
                                Decorations(
                                    bottomShadow = true,
                                    bottomOffsetsDp = 8
                                )
                            )
                        }
                    }
                }
                if (organizations.isNotEmpty()) {
                    add(ActionButtonItem(textResId = AppUtils.organizationsHeader))
                    organizations.forEach { organizationDetails ->
                        val organization = organizationDetails.organization
                        add(
                            ContactItem(
                                title = buildOrganizationTitle(organization, context, null),
                                subtitle = buildOrganizationInn(organization, context, null),
                                relatedContacts = buildOrganizationClientsSummary(
                                    organization,
                                    context
                                ),
                                details = organizationDetails,
                                decorations = Decorations(divider = true)
                            )
                        )
                    }
                    lastOrNull()?.let {
                        if (it is DecorationHolder) {
                            it.containsDecoration(
                                Decorations(
                                    bottomShadow = true,
                                    bottomOffsetsDp = 8
                                )
                            )
                        }
                    }
                }
                // Copies the last item's current decorations and changes only the offset, so its
                // section shadow stays. Example: with clients only, the last client ends with
                // bottomShadow and an 88dp offset.
                lastOrNull()?.let { last ->
                    if (last is DecorationHolder) {
                        last.containsDecoration(
                            last.decorations.copy(
                                bottomOffsetsDp = 88
                            )
                        )
                    }
                }
            }
        }

        /**
         * Returns a FastAdapter event hook that reports long presses on ContactItem rows to the
         * caller.
         */
        fun createLongClickBinder(
            onAdditionalClick: (ContactItem) -> Unit
        ): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // Compares exact classes, so subclasses of Holder and holders of other item
                    // types get no hook.
                    if (viewHolder.javaClass == Holder::class.java) {
                        return (viewHolder as Holder).itemView
                    }
                    return null
                }

                override fun attachEvent(
                    view: View,
                    viewHolder: RecyclerView.ViewHolder,
                ) {
                    (viewHolder as Holder).itemView.setOnLongClickListener {
                        // The item is looked up when the press happens, not when the event is
                        // attached, so a recycled holder reports the item it currently shows.
                        val item = FastAdapter.getHolderAdapterItem<ContactItem>(viewHolder)
                        item?.let {
                            onAdditionalClick.invoke(it)
                        }
                        // The long press counts as consumed only when an item was found and passed
                        // to the callback.
                        return@setOnLongClickListener item != null
                    }
                }
            }
        }

        /**
         * Builds a plain client list with no headers and no query highlighting. Only the last row
         * is changed, to a shadow with an 88dp offset, and an empty input returns an empty list.
         */
        fun buildClientList(
            clients: List<ClientInbox>,
            context: Context,
        ): List<DecoratedItem<*>> {
            return clients.map { details ->
                ContactItem(
                    title = buildName(details.client.fullName, context, null),
                    relatedContacts = buildClientSubtitle(details.client, context)
                        ?.let { TextUtils.highlightText(it, context, null) },
                    details = details,
                    decorations = Decorations(divider = true)
                )
            }.also { list ->
                list.lastOrNull()?.let {
                    it.containsDecoration(
                        Decorations(
                            bottomShadow = true,
                            bottomOffsetsDp = 88
                        )
                    )
                }
            }
        }

        fun buildClientItems(
            clients: List<ClientInbox>,
            context: Context,
            query: String?
        ): List<DecoratedItem<*>> {
            // Groups clients by the title-cased first letter of their title. groupBy keeps the
            // order of first appearance. Example: "anna", "Boris", "alex" give groups A: anna,
            // alex and B: Boris, in that order.
            return buildList {
                clients.map { clientDetails ->
                    ContactItem(
                        title = buildName(clientDetails.client.fullName, context, query),
                        details = clientDetails,
                        relatedContacts = buildClientSubtitle(clientDetails.client, context)
                            ?.let { TextUtils.highlightText(it, context, query) },
                        decorations = Decorations(divider = true)
                    )
                }.groupBy {
                    // A null key only comes from an empty title.
                    it.title.getOrNull(0)?.titlecaseChar()
                }.forEach { entry ->
                    entry.value.let { items ->
                        val key = entry.key?.toString() ?: context.getString(AppUtils.contactEmptyName)
                        val actionButton = ActionButtonItem(buttonText = key)
                        val group = listOf<DecoratedItem<*>>(actionButton).plus(items)
                        // Each group holds at least one item, so the last element is a ContactItem
                        // and receives the shadow with the 8dp group offset.
                        group.lastOrNull()?.let {
                            if (it is DecorationHolder) {
                                it.containsDecoration(
                                    Decorations(
                                        bottomShadow = true,
                                        bottomOffsetsDp = 8
                                    )
                                )
                            }
                        }
                        addAll(group)
                    }
                }
                // The last row of the whole list keeps its group shadow and gets its offset raised
                // to 88dp.
                lastOrNull()?.let { last ->
                    if (last is DecorationHolder) {
                        last.containsDecoration(
                            last.decorations.copy(
                                bottomOffsetsDp = 88
                            )
                        )
                    }
                }
            }
        }

        fun buildOrganizationItems(
            organizations: List<OrganizationTask>,
            context: Context,
            query: String?,
        ): List<DecoratedItem<*>> {
            // Works the same way as buildClientItems, but uses organization titles, the subtitle
            // from buildOrganizationInn, and the clients summary. The summary is not highlighted
            // with the query.
            return buildList {
                organizations.map { organizationDetails ->
                    val organization = organizationDetails.organization
                    ContactItem(
                        title = buildOrganizationTitle(organization, context, query),
                        subtitle = buildOrganizationInn(organization, context, query),
                        relatedContacts = buildOrganizationClientsSummary(organization, context),
                        details = organizationDetails,
                        decorations = Decorations(divider = true)
                    )
                }.groupBy {
                    it.title.getOrNull(0)?.titlecaseChar()
                }.forEach { entry ->
                    entry.value.let { items ->
                        val key = entry.key?.toString() ?: context.getString(AppUtils.contactEmptyName)
                        val actionButton = ActionButtonItem(buttonText = key)
                        val group = listOf<DecoratedItem<*>>(actionButton).plus(items)
                        group.lastOrNull()?.let {
                            if (it is DecorationHolder) {
                                it.containsDecoration(
                                    Decorations(
                                        bottomShadow = true,
                                        bottomOffsetsDp = 8
                                    )
                                )
                            }
                        }
                        addAll(group)
                    }
                }
                lastOrNull()?.let { last ->
                    if (last is DecorationHolder) {
                        last.containsDecoration(
                            last.decorations.copy(
                                bottomOffsetsDp = 88
                            )
                        )
                    }
                }
            }
        }

        private fun buildName(
            name: String,
            context: Context,
            query: String?
        ): CharSequence {
            // A blank name is shown as the empty-name string without highlighting, so the title
            // always has text.
            return if (name.isBlank()) {
                context.getString(AppUtils.contactEmptyName)
            } else {
                TextUtils.highlightText(name, context, query)
            }
        }

        private fun buildClientSubtitle(
            client: Client,
            context: Context
        ): String? {
            val organization = client.organization
            // A client with no organization has no subtitle. Otherwise the organization name is
            // used, or a formatted INN label when the name is blank. When both are blank, the
            // result is null.
            return if (organization == null) {
                null
            } else {
                if (organization.name.isNotBlank()) {
                    organization.name
                } else {
                    if (organization.inn.isBlank()) {
                        null
                    } else {
                        context.getString(AppUtils.innLabel, organization.inn)
                    }
                }
            }
        }

        private fun buildOrganizationClientsSummary(
            organization: Organization,
            context: Context
        ): CharSequence {
            return if (organization.lastClients.isNotEmpty()) {
                // joinToString uses its default ", " separator, so two recent clients appear as
                // "Anna, Boris".
                organization.lastClients.joinToString { it.fullName }
            } else {
                context.getString(AppUtils.emptyRelatedContacts)
            }
        }

        private fun buildOrganizationInn(
            organization: Organization,
            context: Context,
            query: String?
        ): CharSequence? {
            // Without a name, the title already shows the innOrPlaceholder text, so the subtitle
            // is dropped rather than repeating it.
            return if (organization.name.isEmpty()) {
                null
            } else {
                TextUtils.highlightText(organization.innOrPlaceholder(context), context, query)
            }
        }

        private fun buildOrganizationTitle(
            organization: Organization,
            context: Context,
            query: String?
        ): CharSequence {
            // This check mirrors the one in buildOrganizationInn. A named organization shows its
            // name here and its INN or placeholder as the subtitle.
            return if (organization.name.isNotEmpty()) {
                TextUtils.highlightText(organization.name, context, query)
            } else {
                TextUtils.highlightText(organization.innOrPlaceholder(context), context, query)
            }
        }
    }
}
