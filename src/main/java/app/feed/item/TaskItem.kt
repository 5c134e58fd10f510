package app.feed.item

import adapter.ItemAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import android.content.Context
import android.content.res.ColorStateList
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFeatures
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.res.R
import app.ui4.setBackgroundTint
import app.ui.getColorStateList
import app.ui.hashCodeOf
import co.quateto.core.model.Priority
import co.quateto.core.model.Task
import co.quateto.core.model.TaskStatus
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.google.android.material.checkbox.MaterialCheckBox
import com.belbero.model.GlideImage
import kotlinx.coroutines.flow.MutableStateFlow
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate

/**
 * Being a data class gives copy and componentN, but the explicit equals, hashCode and toString
 * below replace the generated ones. Equality therefore ignores content, subtitle, priority and
 * showPerformers.
 */
data class TaskItem(
    val task: Task,
    val content: CharSequence,
    val subtitle: String?,
    val priority: Priority?,
    val highlight: String?,
    private val showPerformers: Boolean
) : DecoratedItem<TaskItem.Holder>() {
    /**
     * Holds the tint for the row background. It starts as null and is left out of equals and
     * hashCode. A bound Holder watches it, so updateTint can recolour a visible row without
     * rebinding.
     */
    private val checkTint: MutableStateFlow<ColorStateList?> = MutableStateFlow(null)
    override val layoutRes = R.layout.task_item
    override val type = R.id.taskType

    override fun getViewHolder(v: View) = Holder(v)

    /**
     * apply returns this item, so the offset and shadow calls can be chained right after
     * construction.
     */
    fun bindActions() = apply {
        setBackgroundIncludeOffsets()
            .bottomShadow(false)
            .setBottomOffset(0)
            .setLeftOffset(56)
    }

    /**
     * Checked rows get the highlight colour list; unchecked rows emit null, which clears the
     * background tint through bindFlows.
     */
    fun updateTint(context: Context, checked: Boolean) {
        checkTint.value = if (checked)
            R.color.highlight.getColorStateList(context)
        else null
    }

    override fun toString(): String {
        return "TaskItem(content=$content)"
    }

    /**
     * Compares the task's id, text, priority, due date, done date and performers, plus the search
     * highlight. Two items built from the same task with different queries are therefore unequal.
     */
    override fun equals(other: Any?): Boolean = when {
        other === this -> true
        other !is TaskItem -> false
        else -> other.task.id == task.id &&
            other.task.content == task.content &&
            other.highlight == highlight &&
            other.task.priority == task.priority &&
            other.task.dueAt == task.dueAt &&
            other.task.doneAt == task.doneAt &&
            other.task.performers == task.performers
    }

    /**
     * The hash fields are a subset of the fields equals compares, so equal items always hash
     * alike; performers are left out.
     */
    override fun hashCode(): Int =
        hashCodeOf(task.id, task.content, highlight, task.priority, task.dueAt, task.doneAt)

    /**
     * Needs both equality and hasSameContent to hold, so any change to the compared task fields
     * makes the row count as a different object.
     */
    override fun isSameObject(other: DecoratedItem<*>): Boolean {
        return other == this && hasSameContent(other)
    }

    /**
     * The id always comes from the task; assignments are silently discarded.
     */
    override var identifier: Long
        get() = task.id
        set(_) {}

    class Holder(containerView: View) : CoroutineViewHolder<TaskItem>(containerView) {
        private val container = containerView
        val checkBox = containerView.findViewById<MaterialCheckBox>(R.id.checkBox)
        private val contentView = containerView.findViewById<TextView>(R.id.content)
        private val infoView = containerView.findViewById<TextView>(R.id.info)
        private val priorityView = containerView.findViewById<TextView>(R.id.priority)
        private val moreCountView = containerView.findViewById<TextView>(R.id.morePerformersCount)
        /**
         * There are three fixed avatar slots; getPerformerImage decides which of them get an
         * image.
         */
        private val avatars: Array<AvatarImageView> = arrayOf(
            itemView.findViewById(R.id.performer1),
            itemView.findViewById(R.id.performer2),
            itemView.findViewById(R.id.performer3)
        )

        override fun bindView(item: TaskItem, payloads: List<Any>) {
            checkBox.isChecked = item.task.doneAt != null
            // Enabled only when permissions is non-null and its all flag is exactly true; a null
            // at either level disables the box.
            checkBox.isEnabled = true == item.task.permissions?.all
            contentView.text = item.content
            infoView.text = item.subtitle
            infoView.isVisible = !item.subtitle.isNullOrEmpty()

            val priority = item.visiblePriority
            // With no visible priority the tint is 0 and the text is null, and the view is hidden
            // on the next line anyway.
            priorityView.setBackgroundTint(priority?.color(priorityView.context) ?: 0)
            priorityView.text = priority?.name(priorityView.context)
            priorityView.isVisible = priority != null && !item.isDone()

            // Avatars are hidden on done tasks and for indexes where getPerformerImage returns
            // null.
            avatars.forEachIndexed { i, view ->
                val avatarImage = item.getPerformerImage(i)
                view.isVisible = avatarImage != null && !item.isDone()
                view.avatar = avatarImage
            }

            // With 5 performers two avatars show and the label reads "+3". It is only visible
            // above three performers, outside compact mode, and while not done.
            moreCountView.text = "+${item.task.performers.size - 2}"
            moreCountView.isVisible =
                item.task.performers.size > 3 && !item.isDone() && item.showPerformers

            // Starts watching checkTint for this item so later updateTint calls reach the bound
            // view.
            bindFlows(item)
        }

        fun bindFlows(item: TaskItem) {
            collectSafely(item.checkTint, "highlight") {
                itemView.backgroundTintList = it
            }
        }
    }

    /**
     * Both checks already return false for done tasks, so a done task is never urgent.
     */
    fun isUrgent(): Boolean {
        return isOverdue() || isDueToday()
    }

    fun isDone(): Boolean {
        // Done needs both a done time and a performer. The checkbox and buildContent look at
        // doneAt alone.
        return task.doneAt != null && task.performer != null
    }

    /**
     * Counts whole calendar days from today. A task due today gives 0 and one due in 7 days gives
     * 7, both true; 8 days or a past date gives false.
     */
    fun isDueSoon(): Boolean {
        return task.dueAt != null && !isDone() && Days.daysBetween(
            LocalDate.now(),
            task.dueAt.toLocalDate()
        ).days.let { it >= 0 && it < 8 }
    }

    fun isDueToday(): Boolean {
        return !isDone() && task.dueAt != null && task.dueAt.toLocalDate() == LocalDate.now()
    }

    /**
     * The cut-off is midnight at the start of the day seven days from today. Tasks with no due
     * date count as later.
     */
    fun isDueLater(): Boolean {
        return !isDone() && (task.dueAt == null || task.dueAt.isAfter(
            DateTime.now()
                .withTimeAtStartOfDay().plusDays(7)
        ))
    }

    /**
     * Compares dates only, so a task due earlier today is not overdue; isDueToday covers it
     * instead.
     */
    fun isOverdue(): Boolean {
        return if (task.dueAt != null && !isDone()) {
            task.dueAt.toLocalDate().isBefore(LocalDate.now())
        } else false
    }

    fun getPerformerImage(index: Int): GlideImage? {
        // With four or more performers, indexes 2 and up get null, which leaves the counter to
        // stand for the rest. With three or fewer, each index maps to its performer, and getOrNull
        // yields null past the end.
        return if (task.performers.size > 3 && (task.performers.size <= 3 || index >= 2)) null
        else task.performers.getOrNull(index)?.glideImage()
    }

    val visiblePriority: Priority?
        get() = priority.takeIf { it != Priority.NORMAL }

    companion object {
        /**
         * Content and subtitle are built once here from the task's state at that moment. Compact
         * mode turns off the extra-performer counter.
         */
        operator fun invoke(context: Context, task: Task, highlight: String? = null) = TaskItem(
            task,
            content = buildContent(context, task, highlight),
            subtitle = buildSubtitle(task, context),
            priority = task.priority,
            highlight = highlight,
            showPerformers = !AppFeatures.isCompactMode
        ).apply {
            setBackgroundIncludeOffsets().setLeftOffset(56)
        }

        /**
         * Joda pattern giving a two-digit day, month and year, then a literal word, then 24-hour
         * time.
         */
        private fun formatDoneAt(time: DateTime): String = time.toString("dd.MM.yy в HH:mm")

        private fun buildSubtitle(task: Task, context: Context): String? {
            // For done tasks the first line is "performer, time". Chat and client names, joined by
            // " · ", form a second line only when at least one is present.
            return if (task.doneAt != null && task.performer != null) {
                listOfNotNull(
                    "${task.performer.displayName}, ${formatDoneAt(task.doneAt)}",
                    listOf(
                        task.chatName,
                        task.clientFullName
                    ).filterNotNull().joinToString(" · ").takeIf { it.isNotBlank() }
                ).joinToString(",\n")
            } else if (task.dueAt == null && task.chatName == null && task.clientFullName == null
            ) null else listOf(
                task.formattedDueAt(context),
                task.chatName,
                task.clientFullName
            ).filter { !it.isNullOrBlank() }.joinToString(" · ")
        }

        private fun buildContent(context: Context, task: Task, query: String?): CharSequence {
            val done = task.doneAt != null
            val overdue = task.isOverdue

            // Plain text skips building spans when there is nothing to style.
            if (done || overdue || !query.isNullOrEmpty()) {
                return SpannableString(task.content).also {
                    if (overdue) {
                        // Overdue colouring wins over strikethrough, so an overdue done task is
                        // coloured, not struck.
                        it.setSpan(
                            ForegroundColorSpan(ContextCompat.getColor(context, R.color.overdue)),
                            0,
                            it.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    } else if (done) {
                        it.setSpan(StrikethroughSpan(), 0, it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    // Highlight the first case-insensitive match of the search query
                    query?.takeIf { q -> q.isNotEmpty() }?.let { q ->
                        val start = task.content.indexOf(q, ignoreCase = true)
                        // Example: content "Call back" and query "back" give start 5, so
                        // characters 5 to 9 are coloured. Only the first match is marked.
                        if (start != -1) {
                            it.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(context, R.color.searchHighlight),
                                ),
                                start,
                                start + q.length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }.let(SpannedString::valueOf)
            } else return SpannedString(task.content)
        }

        fun createBinding(
            onCheck: (task: Long, checked: Boolean) -> Unit,
            openTask: (task: Task) -> Unit,
            openActions: (context: Context, task: TaskItem) -> Unit = { _, _ -> }
        ): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                    if (viewHolder.javaClass == TaskItem.Holder::class.java) (viewHolder as TaskItem.Holder).itemView else null

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    viewHolder as TaskItem.Holder

                    viewHolder.itemView.setOnClickListener {
                        (ItemAdapter.getHolderItem(viewHolder) as? TaskItem)?.also {
                            openTask(it.task)
                        }
                    }
                    viewHolder.itemView.setOnLongClickListener { clicked ->
                        (ItemAdapter.getHolderItem(viewHolder) as? TaskItem)?.also {
                            openActions(clicked.context, it)
                        }
                        // Returns true even when no item is found, so the long press is always
                        // consumed.
                        true
                    }

                    // Only report a change when it differs from the task's current status
                    viewHolder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                        (ItemAdapter.getHolderItem(viewHolder) as? TaskItem)?.also {
                            // bindView sets isChecked from doneAt, so this listener also runs
                            // during binding. With status DONE and isChecked true nothing is
                            // reported; with any other status, checking calls onCheck(id, true).
                            if ((it.task.status == TaskStatus.DONE) != isChecked) onCheck(it.task.id, isChecked)
                        }
                    }
                }
            }
        }
    }
}
