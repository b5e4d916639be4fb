/*
 * Shows notifications as an expandable list, where each group is a header row and each child is a
 * message row, built on the expandable recycler view library's adapter. Header text does not come
 * from the group itself but from mList, matched by the group's index. Child text comes from the
 * group's own items. Header holders change their background when the library expands or collapses
 * them. mList is lateinit, so it must be set through the three-argument constructor before any
 * header is bound.
 */
package com.pelvenix.bee.adapters

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.model.ExpandableNotifDetails
import com.pelvenix.bee.model.ExpandableParcelNotification
import com.pelvenix.bee.model.NotificationDetails
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Group rows come from `groups`. Header text comes from `mList`, which is indexed by the group's
 * position among the groups.
 */
class NotificationExpandableAdapter(var context: Context, groups: List<ExpandableGroup<*>>)
    : ExpandableRecyclerViewAdapter<NotificationExpandableAdapter.HeaderViewHolder, NotificationExpandableAdapter.MessageViewHolder>(groups) {

    /**
     * A header gets date and message text only if this list has at least groupPos + 1 entries. For
     * headers beyond that, the date and process text stay as the inflated or recycled view already
     * had them.
     */
    lateinit var mList: ArrayList<NotificationDetails>

    /**
     * Passes groups to the primary constructor, then stores list; this is the only shown path that
     * initialises mList.
     */
    constructor(context: Context, groups: List<ExpandableGroup<*>>, list: ArrayList<NotificationDetails>) : this(context, groups) {
        this.context = context
        mList = list
    }

    class MessageViewHolder(itemView: View?) : ChildViewHolder(itemView) {
        var txtMessage: TextView = itemView!!.findViewById(R.id.txtMessage)
    }

    /**
     * Keeps the context so that expand and collapse, which the library calls when the group
     * toggles, can load drawables.
     */
    class HeaderViewHolder(itemView: View?, context: Context) : GroupViewHolder(itemView) {

        val mContext = context
        var txtDate: TextView = itemView!!.findViewById(R.id.txtDate)
        var txtProcess: TextView = itemView!!.findViewById(R.id.txtProcess)
        var txtProcessStatus: TextView = itemView!!.findViewById(R.id.txtProcessStatus)
        var viewGroup: LinearLayout = itemView!!.findViewById(R.id.viewGroup)

        override fun expand() {
            super.expand()
            // The gray top border marks the open state, and collapse restores the plain border.
            viewGroup.background = ContextCompat.getDrawable(mContext, R.drawable.rectangle_border_top_gray)
        }

        override fun collapse() {
            super.collapse()
            viewGroup.background = ContextCompat.getDrawable(mContext, R.drawable.rectangle_border)
        }

    }

    override fun onBindChildViewHolder(holder: MessageViewHolder?, flatPosition: Int, group: ExpandableGroup<*>?, childIndex: Int) {

        // The font is loaded from assets again on every bind rather than cached.
        val typeface = Typeface.createFromAsset(context.assets, "Lato-Regular.ttf")
        holder!!.txtMessage.typeface = typeface

        // Both casts throw ClassCastException if the groups hold other group or item types;
        // childIndex indexes this group's items.
        val notificationDetails = group as ExpandableNotifDetails
        val parcelNotification = notificationDetails.items[childIndex] as ExpandableParcelNotification

        holder.txtMessage.text = parcelNotification.message
    }

    override fun onBindGroupViewHolder(holder: HeaderViewHolder?, flatPosition: Int, group: ExpandableGroup<*>?) {
        // Status is hidden on every header bind, so a recycled holder never shows it.
        holder!!.txtProcessStatus.visibility = View.GONE
        // The flat position counts headers and visible children together, so it is mapped back to
        // a group index. For example, with group 0 expanded over 3 children, flat position 4 is
        // group 1.
        val groupPos = expandableList.getUnflattenedPosition(flatPosition).groupPos

        val typefaceBold = Typeface.createFromAsset(context.assets, "Lato-Bold.ttf")
        if (mList.size > groupPos)
            holder.txtProcess.typeface = typefaceBold

        val typefaceRegular = Typeface.createFromAsset(context.assets, "Lato-Regular.ttf")
        if (mList.size > groupPos) {
            holder.txtDate.typeface = typefaceRegular

            // A null date_time leaves the date text unchanged. Otherwise the text is parsed as
            // year-month-day with a 12-hour clock and AM/PM marker, then printed in day-month-year
            // order with the same time part. Input that doesn't match the pattern throws
            // ParseException out of the bind.
            if (mList[groupPos].date_time != null) {
                val originalFormat = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US)
                val parsedDate = originalFormat.parse(mList[groupPos].date_time)
                val targetFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)
                val formattedDate = targetFormat.format(parsedDate)

                holder.txtDate.text = formattedDate
            }

            holder.txtProcess.text = mList[groupPos].message
        }

    }

    override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): HeaderViewHolder {
        // Inflating with a null root ignores the layout parameters declared on the layout's root
        // view.
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.notification_recycler_items, null)
        return HeaderViewHolder(view, context)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.recycler_child_items, null)
        return MessageViewHolder(view)
    }

}
