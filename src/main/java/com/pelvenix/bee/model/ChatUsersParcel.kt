/*
 * Moves one chat user's seven string fields between Android components through a Parcel. The
 * secondary constructor must read the fields in exactly the order that writeToParcel writes them.
 */
package com.pelvenix.bee.model

import android.os.Parcel
import android.os.Parcelable

class ChatUsersParcel() : Parcelable {

    var id : String = ""
    var fname : String = ""
    var lname : String = ""
    var image : String = ""
    var count : String = ""
    var status : String = ""
    var file_code : String = ""

    /**
     * Fields are restored by position, not by name, so adding a field means inserting it at the
     * same place here and in writeToParcel.
     */
    constructor(parcel : Parcel) : this() {
        id = parcel.readString()
        fname = parcel.readString()
        lname = parcel.readString()
        image = parcel.readString()
        count = parcel.readString()
        status = parcel.readString()
        file_code = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(fname)
        parcel.writeString(lname)
        parcel.writeString(image)
        parcel.writeString(count)
        parcel.writeString(status)
        parcel.writeString(file_code)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR to rebuild single instances and arrays. newArray returns null
     * slots for the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<ChatUsersParcel> {
        override fun createFromParcel(parcel: Parcel): ChatUsersParcel {
            return ChatUsersParcel(parcel)
        }

        override fun newArray(size: Int): Array<ChatUsersParcel?> {
            return arrayOfNulls(size)
        }
    }
}
