/*
 * Holds one message entry (date, process, process detail, body, sender name, message id and a
 * reply flag) so it can pass between Android components inside a Parcel. The no-argument
 * constructor leaves every string empty and isReply false, and the seven-argument constructor
 * fills all of them. CREATOR rebuilds an instance through the Parcel constructor from bytes that
 * writeToParcel produced.
 */
package com.pelvenix.bee.model

import android.os.Parcel
import android.os.Parcelable

class ExpandableParcel() : Parcelable {

    var date: String = ""
    var process: String = ""
    var processDetail = ""
    var message = ""
    var isReply: Boolean = false;
    var fromName = ""
    var message_id = ""


    constructor(
        date: String,
        process: String,
        processDetail: String,
        message: String,
        isReply: Boolean,
        fromName: String,
        message_id: String
    ) : this() {
        this.date = date
        this.process = process
        this.processDetail = processDetail
        this.message = message
        this.isReply = isReply
        this.fromName = fromName
        this.message_id = message_id
    }

    // Fields are read in the same order writeToParcel writes them
    constructor(parcel: Parcel) : this() {
        date = parcel.readString()
        process = parcel.readString()
        processDetail = parcel.readString()
        message = parcel.readString()
        fromName = parcel.readString()
        message_id = parcel.readString()
        // The flag is read last, as one byte, and any nonzero value counts as true.
        isReply = parcel.readByte() != 0.toByte()
    }

    /**
     * A field added here needs a read at the same position in the Parcel constructor, or every
     * later read gets the wrong value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(process)
        parcel.writeString(processDetail)
        parcel.writeString(message)
        parcel.writeString(fromName)
        parcel.writeString(message_id)
        parcel.writeByte(if (isReply) 1 else 0)
    }

    /**
     * Returns 0 because only strings and a byte are written, with no file descriptors.
     */
    override fun describeContents(): Int {
        return 0;
    }

    /**
     * Android looks up a static field named CREATOR to unparcel this type, so the companion keeps
     * that name.
     */
    companion object CREATOR : Parcelable.Creator<ExpandableParcel> {
        override fun createFromParcel(parcel: Parcel): ExpandableParcel {
            return ExpandableParcel(parcel)
        }

        override fun newArray(size: Int): Array<ExpandableParcel?> {
            return arrayOfNulls(size)
        }
    }
}
