/*
 * Binds NotificationDetails entries to notification rows, shading unread ones and rendering the
 * HTML message. Row taps are forwarded to an AdapterItemClickListener with the notification id,
 * position and status. The adapter also serves as NotificationFragment's FeedBackListener and
 * marks rows read (status "2") after the fragment's API calls succeed.
 * setSingleNotificationListener must run before any row is tapped, because the click handler
 * dereferences the listener with !!.
 */
package com.pelvenix.bee.adapters

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.fragments.NotificationFragment
import com.pelvenix.bee.interfaces.AdapterItemClickListener
import com.pelvenix.bee.model.NotificationDetails

import java.text.SimpleDateFormat
import java.util.Locale

class NotificationAdapter(val context: Context, val mList: ArrayList<NotificationDetails>) : RecyclerView.Adapter<NotificationAdapter.CustomViewHolder>(), NotificationFragment.FeedBackListener {
    /**
     * Set through setSingleNotificationListener and null until then.
     */
    var mSingleListener: AdapterItemClickListener? = null

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val typeface = Typeface.createFromAsset(context.assets, "Lato-Bold.ttf")
        val typefaceRegular = Typeface.createFromAsset(context.assets, "Lato-Regular.ttf")
        holder.txtProcess.typeface = typefaceRegular
        holder.txtDate.typeface = typefaceRegular
        holder.txtFromHd.typeface = typeface
        holder.txtFrom.typeface = typeface

        if (mList[position].date_time != null) {
            // Unlike message times, notification times carry seconds; values must match yyyy-MM-dd
            // hh:mm:ss a or parse throws, and the seconds are dropped from the dd-MM-yyyy hh:mm a
            // output.
            val originalFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US)
            val targetFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)
            val output: String = targetFormat.format(originalFormat.parse(mList[position].date_time))
            holder.txtDate.text = output
        }

        // A null status is drawn unread, like any status but "2".
        if (mList[position].status != null) {
            if (mList[position].status == "2") {
                holder.linearBg.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            } else {
                holder.linearBg.setBackgroundColor(ContextCompat.getColor(context, R.color.grayshade))
            }
        } else {
            holder.linearBg.setBackgroundColor(ContextCompat.getColor(context, R.color.grayshade))
        }

        if (mList[position].from_name != null) {
            holder.txtFrom.text = mList[position].from_name
        }


        if (mList[position].message != null) {
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                holder.txtProcess.text = Html.fromHtml(mList[position].message, Html.FROM_HTML_MODE_COMPACT)
            } else {
                // Below API 24 the single-argument fromHtml is used, with no custom tag handler.
                holder.txtProcess.text = Html.fromHtml(mList[position].message)
            }
        }

        holder.linearBg.setOnClickListener {
            // The current status is passed so the receiver can tell whether the notification is
            // already read.
            mSingleListener!!.onItemClick(mList[position].n_id, position, mList[position].status)
        }
    }

    override fun getItemCount(): Int {
        return if (mList.size > 0) {
            mList.size
        } else {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // The layout is inflated without a parent, as in the message list.
        return CustomViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.notification_recycler_items, null))
    }

    class CustomViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        var txtDate: TextView = itemView!!.findViewById(R.id.txtDate)
        var txtProcess: TextView = itemView!!.findViewById(R.id.txtProcess)
        var txtFromHd: TextView = itemView!!.findViewById(R.id.txtFromHd)
        var txtFrom: TextView = itemView!!.findViewById(R.id.txtFrom)
        val linearBg: LinearLayout = itemView!!.findViewById(R.id.linearBg)
    }

    fun setSingleNotificationListener(mListener: AdapterItemClickListener) {
        mSingleListener = mListener
    }

    /**
     * Only the model changes; with no notify call, the row keeps its old background until it is
     * rebound. The size check only guards the empty case, so position must be a valid index.
     */
    override fun onSingleAPISuccess(n_id: String, position: Int) {
        if (mList.size > 0) {
            mList[position].status = "2"
        }
    }

    /**
     * Marks the inclusive range firstVisibleItemPos..lastVisibleItemPos as read and redraws every
     * row; indices past the end are skipped, so a range of 3..7 on a five-item list updates only
     * items 3 and 4.
     */
    override fun onAllAPISuccess(firstVisibleItemPos: Int, lastVisibleItemPos: Int) {
        if (mList.size > 0) {
            for (i in firstVisibleItemPos..lastVisibleItemPos) {
                if (i < mList.size) {
                    mList[i].status = "2"
                }
                if (i == lastVisibleItemPos) {
                    break
                }
            }
            notifyDataSetChanged()
        }
    }
}
