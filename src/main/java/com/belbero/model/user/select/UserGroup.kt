/*
 * Names the pool of users a selection draws from: all employees, friends, or the members of one
 * chat. Each option is Parcelable with a nested Creator that reads back what writeToParcel wrote.
 * The two singletons write only a marker and return their single instance, while ChatMembers
 * carries its chat id.
 */
package com.belbero.model.user.select

import android.os.Parcel
import android.os.Parcelable

sealed class UserGroup : Parcelable {

    object Employees : UserGroup() {

        override fun describeContents(): Int = 0

        // The singleton carries no state; only a marker is written.
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        class Creator : Parcelable.Creator<Employees> {

            override fun createFromParcel(parcel: Parcel): Employees {
                // Reading the marker keeps the parcel position in step with writeToParcel.
                parcel.readInt()

                return Employees
            }

            override fun newArray(size: Int): Array<Employees?> = arrayOfNulls(size)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Employees> = Creator()
    }

    object Friends : UserGroup() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        class Creator : Parcelable.Creator<Friends> {

            override fun createFromParcel(parcel: Parcel): Friends {
                parcel.readInt()

                return Friends
            }

            override fun newArray(size: Int): Array<Friends?> = arrayOfNulls(size)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Friends> = Creator()
    }

    class ChatMembers(val chatId: Long) : UserGroup() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            // Only the id is written, and the Creator reads one long back, so a group for chat 42
            // round-trips as a new ChatMembers(42).
            out.writeLong(chatId)
        }

        class Creator : Parcelable.Creator<ChatMembers> {

            override fun createFromParcel(parcel: Parcel)= ChatMembers(
                parcel.readLong(),
            )

            override fun newArray(size: Int): Array<ChatMembers?> = arrayOfNulls(size)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<ChatMembers> = Creator()
        }
    }
}
