/*
 * Shows each application in the list as a card with its country, university, course, applied date
 * and a coloured status badge. onCreateViewHolder inflates recycler_status, and CustomViewHolder
 * looks up its views once, so onBindViewHolder only fills text, typefaces and background for the
 * row at position i. The adapter keeps the list passed to its constructor and reads it at bind
 * time, and getItemCount follows its size, giving no rows for an empty list.
 */
package com.pelvenix.bee.adapters

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.model.ApplicationStatusDetails

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class ApplicationStatusAdapter(
    private var mContext: Context,
    private var mCourseList: ArrayList<ApplicationStatusDetails>) :
    RecyclerView.Adapter<ApplicationStatusAdapter.CustomViewHolder>() {

    /**
     * Holds the row's views, found once when the holder is created and reused each time
     * RecyclerView rebinds it to another position.
     */
    class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         var mPlan: TextView
         var mCountry: TextView
         var mUniversity : TextView
         var mCourse: TextView
         var mAppliedDate : TextView
         var mStatus: TextView
         var mStatusLayout: RelativeLayout
         var mTv1: TextView
         var mTv2: TextView
         var mTv3: TextView
         var mTv4: TextView
         var mTv5: TextView

        init {
            mPlan = itemView.findViewById<TextView>(R.id.tv_plan)
            mCountry= itemView.findViewById<TextView>(R.id.tv_country)
            mUniversity= itemView.findViewById<TextView>(R.id.tv_university)
            mCourse= itemView.findViewById<TextView>(R.id.tv_course)
            mAppliedDate= itemView.findViewById<TextView>(R.id.tv_date)
            mStatus = itemView.findViewById<TextView>(R.id.tvStatus)
            mStatusLayout = itemView.findViewById<RelativeLayout>(R.id.rlStatus)
            mTv1 = itemView.findViewById<TextView>(R.id.tv1)
            mTv2 = itemView.findViewById<TextView>(R.id.tv2)
            mTv3 = itemView.findViewById<TextView>(R.id.tv3)
            mTv4 = itemView.findViewById<TextView>(R.id.tv4)
            mTv5 = itemView.findViewById<TextView>(R.id.tv5)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ApplicationStatusAdapter.CustomViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.recycler_status, parent, false)
        return CustomViewHolder(v)
    }

    /**
     * Equals mCourseList.size, so an empty list yields no rows.
     */
    override fun getItemCount(): Int {
        if (mCourseList.size > 0) {
            return mCourseList.size
        } else {
            return 0
        }
    }

    override fun onBindViewHolder(customViewHolder: ApplicationStatusAdapter.CustomViewHolder, i: Int) {
        // The Lato-Regular asset is loaded on every bind and applied to the labels below;
        // mAppliedDate keeps the typeface from its layout.
        val typeFace = Typeface.createFromAsset(mContext.assets, "Lato-Regular.ttf")
        customViewHolder.mPlan.typeface = typeFace
        customViewHolder.mCountry.typeface = typeFace
        customViewHolder.mUniversity.typeface = typeFace
        customViewHolder.mCourse.typeface = typeFace
        customViewHolder.mStatus.typeface = typeFace
        customViewHolder.mTv1.typeface = typeFace
        customViewHolder.mTv2.typeface = typeFace
        customViewHolder.mTv3.typeface = typeFace
        customViewHolder.mTv4.typeface = typeFace
        customViewHolder.mTv5.typeface = typeFace

        // Every row shows the same plan label, whatever the item holds.
        customViewHolder.mPlan.text = "Student Plan"
        customViewHolder.mCountry.text = mCourseList[i].country
        customViewHolder.mUniversity.text = mCourseList[i].university
        customViewHolder.mCourse.text = mCourseList[i].course

        // A null date_time leaves the date empty.
        customViewHolder.mAppliedDate.text = ""
        if(mCourseList[i].date_time!=null) {
            // Input must match yyyy-MM-dd hh:mm a, a 12-hour clock with an AM/PM marker. The
            // output only reorders the date to day-month-year and keeps the time unchanged. Text
            // in any other pattern makes parse throw a ParseException.
            val sdfViewDate = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US)
            val parsedDate = sdfViewDate.parse(mCourseList[i].date_time)
            val format = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)
            val appliedDate = format.format(parsedDate)
            customViewHolder.mAppliedDate.text = appliedDate
        }

        // The codes map as 1 Applied/blue, 2 Approved/green, 3 Selected/purple, -1 Rejected/red.
        // Any other value, or null, leaves the status empty and uncoloured.
        customViewHolder.mStatus.text = ""
        // The text and background are cleared before the checks because a recycled holder would
        // otherwise keep the previous row's badge when this row's code matches no branch.
        customViewHolder.mStatusLayout.background = null
        // courseStatus is compared as text, so a value such as "01" or " 1" matches no branch and
        // leaves the badge blank.
        if(mCourseList[i].courseStatus!=null) {
            if (mCourseList[i].courseStatus == "1") {
                customViewHolder.mStatus.text="Applied"
                customViewHolder.mStatusLayout.background = ContextCompat.getDrawable(mContext, R.drawable.rect_fill_blue)
            } else if (mCourseList[i].courseStatus == "2") {
                customViewHolder.mStatus.text="Approved"
                customViewHolder.mStatusLayout.background = ContextCompat.getDrawable(mContext, R.drawable.rect_fill_green)
            }else if (mCourseList[i].courseStatus == "-1") {
                customViewHolder.mStatus.text="Rejected"
                customViewHolder.mStatusLayout.background = ContextCompat.getDrawable(mContext, R.drawable.rect_fill_red)
            }else if (mCourseList[i].courseStatus == "3") {
                customViewHolder.mStatus.text="Selected"
                customViewHolder.mStatusLayout.background = ContextCompat.getDrawable(mContext, R.drawable.rect_fill_purple)
            }
        }
    }

}
