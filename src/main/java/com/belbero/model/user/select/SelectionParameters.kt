/*
 * Describes each way the user-picking screen can be opened as a fixed bundle of settings: the
 * users and tags selected at start, the UserGroup to choose from, a SelectionMode and an
 * AmountMode, whether the current user is offered, and a title string resource. Each variant is
 * Parcelable. Its writeToParcel emits only constructor data, and its nested Creator reads the same
 * fields back in the same order to rebuild it, so every other property is recomputed rather than
 * carried. Variants differ mostly in these constants, plus a chat id that decides the group for
 * CreateTask and AddToTask.
 */
package com.belbero.model.user.select

import android.os.Parcel
import android.os.Parcelable
import com.belbero.model.user.R

/**
 * Sealed, so a when over the variants can be exhaustive; each implementation exposes a CREATOR
 * field for the Android Parcelable mechanism.
 */
sealed interface SelectionParameters : Parcelable {

    val initialUsers: List<Long>

    /**
     * AddToChat, CreateChat and SelectInboxResponsible return a list (empty for the last two),
     * while CreateTask, AddToTask, AddToDeal, AddToFunnel and SelectMultiple return null, so
     * callers must tell null apart from empty.
     */
    val initialTags: List<Long>?

    val userGroup: UserGroup

    /**
     * ADD for AddToChat, AddToTask, AddToDeal and AddToFunnel; SELECT for the rest.
     */
    val selectionMode: SelectionMode

    /**
     * SINGLE only for SelectInboxResponsible; every other variant is MULTIPLE.
     */
    val amountMode: AmountMode

    /**
     * True for every variant except AddToChat and CreateChat.
     */
    val includeSelf: Boolean

    /**
     * A string resource id for the screen title; CreateChat returns 0 instead of a resource id.
     */
    val title: Int

    /**
     * Offers friends in ADD mode, several at once, without the current user; both the user and tag
     * lists come from the caller and are written to the parcel.
     */
    class AddToChat(
        override val initialUsers: List<Long>,
        override val initialTags: List<Long>,
    ) : SelectionParameters {

        override val userGroup: UserGroup.Friends
            get() = UserGroup.Friends

        override val selectionMode: SelectionMode
            get() = SelectionMode.ADD

        override val amountMode: AmountMode
            get() = AmountMode.MULTIPLE

        override val includeSelf: Boolean
            get() = false

        override val title: Int
            get() = R.string.title_chat_add

        override fun describeContents(): Int = 0

        /**
         * Layout is user count, each user id, tag count, each tag id; e.g. users [5, 9] and tags
         * [3] give int 2, long 5, long 9, int 1, long 3. Creator.createFromParcel must read in
         * exactly this order.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(initialUsers.size)
            for (number in initialUsers)
                out.writeLong(number)

            out.writeInt(initialTags.size)
            for (number in initialTags)
                out.writeLong(number)
        }

        class Creator : Parcelable.Creator<AddToChat> {

            override fun createFromParcel(parcel: Parcel): AddToChat {
                val userCount = parcel.readInt()
                // The count read first sizes the list up front, and the loop then reads exactly
                // that many longs, so an empty list round-trips as a single int 0.
                val users = ArrayList<Long>(userCount)
                repeat(userCount) {
                    users.add(parcel.readLong())
                }

                // Tags are read only after all users, because they follow the user block in the
                // parcel.
                val tagCount = parcel.readInt()
                val tags = ArrayList<Long>(tagCount)
                repeat(tagCount) {
                    tags.add(parcel.readLong())
                }

                return AddToChat(users, tags)
            }

            override fun newArray(size: Int): Array<AddToChat?> = arrayOfNulls(size)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<AddToChat> = Creator()
        }
    }

    /**
     * Singleton for starting a new chat: nothing is preselected, and friends are offered in SELECT
     * mode, several at once, without the current user.
     */
    object CreateChat : SelectionParameters {

        override val initialUsers: List<Long>
            get() = emptyList()

        override val initialTags: List<Long>
            get() = emptyList()

        override val userGroup: UserGroup.Friends
            get() = UserGroup.Friends

        override val selectionMode: SelectionMode
            get() = SelectionMode.SELECT

        override val amountMode: AmountMode
            get() = AmountMode.MULTIPLE

        override val includeSelf: Boolean
            get() = false

        override val title: Int
            get() = 0

        override fun describeContents(): Int = 0

        // The singleton carries no state; only a marker is written.
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        class Creator : Parcelable.Creator<CreateChat> {

            override fun createFromParcel(parcel: Parcel): CreateChat {
                // The marker is read and discarded so the parcel position moves past what
                // writeToParcel wrote; the same object is returned rather than a new instance.
                parcel.readInt()

                return CreateChat
            }

            override fun newArray(size: Int): Array<CreateChat?> = arrayOfNulls(size)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<CreateChat> = Creator()
    }

    /**
     * Only the users and the optional chat id are stored; with a chat id the pick is limited to
     * that chat's members, otherwise all employees are offered.
     */
    class CreateTask(
        override val initialUsers: List<Long>,
        private val chatId: Long?,
    ) : SelectionParameters {

        override val initialTags: List<Long>?
            get() = null

        /**
         * Computed once at construction, not in a getter: chatId 42 gives ChatMembers(42), and
         * null gives Employees. The group is not parcelled; the Creator rebuilds it from chatId.
         */
        override val userGroup: UserGroup = when {
            chatId != null -> UserGroup.ChatMembers(chatId)
            else -> UserGroup.Employees
        }

        override val selectionMode: SelectionMode
            get() = SelectionMode.SELECT

        override val amountMode: AmountMode
            get() = AmountMode.MULTIPLE

        override val includeSelf: Boolean
            get() = true

        override val title: Int
            get() = R.string.title_task_create

        override fun describeContents(): Int = 0

        /**
         * Layout is user count, user ids, then a flag int; e.g. users [5] with chatId 42 give int
         * 1, long 5, int 1, long 42, and with a null chatId int 1, long 5, int 0.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(initialUsers.size)
            for (number in initialUsers)
                out.writeLong(number)

            // Presence flag followed by the value when set.
            when {
                chatId == null -> out.writeInt(0)
                else -> {
                    out.writeInt(1)
                    out.writeLong(chatId)
                }
            }
        }

        class Creator : Parcelable.Creator<CreateTask> {

            override fun createFromParcel(parcel: Parcel): CreateTask {
                val userCount = parcel.readInt()
                val users = ArrayList<Long>(userCount)
                repeat(userCount) {
                    users.add(parcel.readLong())
                }

                // Named arguments are evaluated in the order written, and users was fully read
                // above, so the flag and chat id are consumed after the user block, matching the
                // writer's layout.
                return CreateTask(
                    initialUsers = users,
                    chatId = when {
                        // readLong runs only when the flag is non-zero, so a null chatId consumes
                        // just the flag int.
                        parcel.readInt() == 0 -> null
                        else -> parcel.readLong()
                    },
                )
            }

            override fun newArray(size: Int): Array<CreateTask?> = arrayOfNulls(size)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<CreateTask> = Creator()
        }
    }

    /**
     * Same data and parcel layout as CreateTask, differing only in ADD mode and its title.
     */
    class AddToTask(
        override val initialUsers: List<Long>,
        private val chatId: Long?,
    ) : SelectionParameters {

        override val initialTags: List<Long>?
            get() = null

        /**
         * Resolved once from chatId, as in CreateTask.
         */
        override val userGroup: UserGroup = when {
            chatId != null -> UserGroup.ChatMembers(chatId)
            else -> UserGroup.Employees
        }

        override val selectionMode: SelectionMode
            get() = SelectionMode.ADD

        override val amountMode: AmountMode
            get() = AmountMode.MULTIPLE

        override val includeSelf: Boolean
            get() = true

        override val title: Int
            get() = R.string.title_task_add

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(initialUsers.size)
            for (number in initialUsers)
                out.writeLong(number)

            when {
                chatId == null -> out.writeInt(0)
                else -> {
                    out.writeInt(1)
                    out.writeLong(chatId)
                }
            }
        }

        class Creator : Parcelable.Creator<AddToTask> {

            /**
             * Reads in the same order as writeToParcel: the user block, then the flag, then the
             * chat id only if the flag is non-zero.
             */
            override fun createFromParcel(parcel: Parcel): AddToTask {
                val userCount = parcel.readInt()
                val users = ArrayList<Long>(userCount)
                repeat(userCount) {
                    users.add(parcel.readLong())
                }

                return AddToTask(
                    initialUsers = users,
                    chatId = when {
                        parcel.readInt() == 0 -> null
                        else -> parcel.readLong()
                    },
                )
            }

            override fun newArray(size: Int): Array<AddToTask?> = arrayOfNulls(size)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<AddToTask> = Creator()
        }
    }

    /**
     * Offers employees in ADD mode, several at once, with the current user included; only the user
     * ids are parcelled, as a count followed by the values.
     */
    class AddToDeal(override val initialUsers: List<Long>) : SelectionParameters {

        override val initialTags: List<Long>?
            get() = null

        override val userGroup: UserGroup.Employees
            get() = UserGroup.Employees

        override val selectionMode: SelectionMode
            get() = SelectionMode.ADD

        override val amountMode: AmountMode
            get() = AmountMode.MULTIPLE

        override val includeSelf: Boolean
            get() = true

        override val title: Int
            get() = R.string.title_deal_add

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(initialUsers.size)
            for (number in initialUsers)
                out.writeLong(number)
        }

        class Creator : Parcelable.Creator<AddToDeal> {

            override fun createFromParcel(parcel: Parcel): AddToDeal {
                val userCount = parcel.readInt()
                val users = ArrayList<Long>(userCount)
                repeat(userCount) {
                    users.add(parcel.readLong())
                }

                return AddToDeal(users)
            }

            override fun newArray(size: Int): Array<AddToDeal?> = arrayOfNulls(size)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<AddToDeal> = Creator()
        }
    }

    /**
     * Same settings as AddToDeal except the title; the parcel layout is identical.
     */
    class AddToFunnel(override val initialUsers: List<Long>) : SelectionParameters {

        override val initialTags: List<Long>?
            get() = null

        override val userGroup: UserGroup.Employees
            get() = UserGroup.Employees

        override val selectionMode: SelectionMode
            get() = SelectionMode.ADD

        override val amountMode: AmountMode
            get() = AmountMode.MULTIPLE

        override val includeSelf: Boolean
            get() = true

        override val title: Int
            get() = R.string.title_funnel_add

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(initialUsers.size)
            for (number in initialUsers)
                out.writeLong(number)
        }

        class Creator : Parcelable.Creator<AddToFunnel> {

            override fun createFromParcel(parcel: Parcel): AddToFunnel {
                val userCount = parcel.readInt()
                val users = ArrayList<Long>(userCount)
                repeat(userCount) {
                    users.add(parcel.readLong())
                }

                return AddToFunnel(users)
            }

            override fun newArray(size: Int): Array<AddToFunnel?> = arrayOfNulls(size)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<AddToFunnel> = Creator()
        }
    }

    /**
     * Offers employees in SELECT mode, several at once, with the current user included; it is
     * parcelled like AddToDeal.
     */
    class SelectMultiple(override val initialUsers: List<Long>) : SelectionParameters {

        override val initialTags: List<Long>?
            get() = null

        override val userGroup: UserGroup.Employees
            get() = UserGroup.Employees

        override val selectionMode: SelectionMode
            get() = SelectionMode.SELECT

        override val amountMode: AmountMode
            get() = AmountMode.MULTIPLE

        override val includeSelf: Boolean
            get() = true

        override val title: Int
            get() = R.string.title_select_multiple

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(initialUsers.size)
            for (number in initialUsers)
                out.writeLong(number)
        }

        class Creator : Parcelable.Creator<SelectMultiple> {

            override fun createFromParcel(parcel: Parcel): SelectMultiple {
                val userCount = parcel.readInt()
                val users = ArrayList<Long>(userCount)
                repeat(userCount) {
                    users.add(parcel.readLong())
                }

                return SelectMultiple(users)
            }

            override fun newArray(size: Int): Array<SelectMultiple?> = arrayOfNulls(size)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<SelectMultiple> = Creator()
        }
    }

    /**
     * Single-choice pick among employees; only one optional preselected id is stored.
     */
    class SelectInboxResponsible(private val initialUser: Long?) : SelectionParameters {

        /**
         * Null gives an empty list and 7 gives [7], so initialUsers holds at most one id.
         */
        override val initialUsers: List<Long> = listOfNotNull(initialUser)

        override val initialTags: List<Long>
            get() = emptyList()

        override val userGroup: UserGroup.Employees
            get() = UserGroup.Employees

        override val selectionMode: SelectionMode
            get() = SelectionMode.SELECT

        override val amountMode: AmountMode
            get() = AmountMode.SINGLE

        override val includeSelf: Boolean
            get() = true

        override val title: Int
            get() = R.string.title_select_single

        override fun describeContents(): Int = 0

        /**
         * Writes a flag then the value: 7 gives int 1, long 7, and null gives only int 0. Unlike
         * the other variants, no list count is written.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            when {
                initialUser == null -> out.writeInt(0)
                else -> {
                    out.writeInt(1)
                    out.writeLong(initialUser)
                }
            }
        }

        class Creator : Parcelable.Creator<SelectInboxResponsible> {

            /**
             * The flag is read first and readLong runs only when it is non-zero, which restores
             * null for a 0 flag.
             */
            override fun createFromParcel(parcel: Parcel) = SelectInboxResponsible(
                initialUser = when {
                    parcel.readInt() == 0 -> null
                    else -> parcel.readLong()
                },
            )

            override fun newArray(size: Int): Array<SelectInboxResponsible?> = arrayOfNulls(size)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<SelectInboxResponsible> = Creator()
        }
    }
}
