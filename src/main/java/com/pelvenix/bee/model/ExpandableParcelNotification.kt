/*
 * Carries a notification entry with a sender id, a message and a time string. Only date_time,
 * from_id and message go into a Parcel, in the same order on both sides. status is never written,
 * so an instance rebuilt from a Parcel always has an empty status.
 */
package com.pelvenix.bee.model

import android.os.Parcel
import android.os.Parcelable

class ExpandableParcelNotification() : Parcelable {

    var status = ""
    var date_time = ""
    var from_id = ""
    var message = ""


    constructor(
        date: String,
        from_id: String,
        message: String
    ) : this() {
        // The date argument is stored in date_time.
        this.date_time = date
        this.from_id = from_id
        this.message = message
    }

    constructor(parcel: Parcel) : this() {
        date_time = parcel.readString()
        from_id = parcel.readString()
        message = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date_time)
        parcel.writeString(from_id)
        parcel.writeString(message)
    }

    override fun describeContents(): Int {
        return 0;
    }

    companion object CREATOR : Parcelable.Creator<ExpandableParcelNotification> {
        override fun createFromParcel(parcel: Parcel): ExpandableParcelNotification {
            return ExpandableParcelNotification(parcel)
        }

        override fun newArray(size: Int): Array<ExpandableParcelNotification?> {
            return arrayOfNulls(size)
        }
    }
}
