/*
 * Spinner adapter that shows the planName of each PlanDetails, using one row builder for both the
 * closed view and the drop-down. The base ArrayAdapter receives no items, so getCount reports the
 * size of mPlanList and getCustomView reads from mPlanList directly. It must be built with the
 * three-argument constructor, because the two-argument one leaves mContext and mPlanList unset and
 * the first getCount call would throw.
 */
package com.pelvenix.bee.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.pelvenix.bee.R
import com.pelvenix.bee.model.PlanDetails

class CustomArrayAdapter(context: Context?, resource: Int) : ArrayAdapter<String>(context, resource) {
    lateinit var mContext: Context
    lateinit var mPlanList: ArrayList<PlanDetails>
    /**
     * The row layout resource, which must contain txtListItem.
     */
    var res = 0
        constructor(
            context: Context,
            resource: Int,
            list: ArrayList<PlanDetails>
        ) : this(context, resource) {
            mContext = context
            mPlanList = list
            res = resource
        }
    //    to set drop down list
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return getCustomView(position, convertView, parent)
    }

    override fun getCount(): Int {
        return if(mPlanList.size > 0) {
            mPlanList.size
        } else {
            0
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return getCustomView(position, convertView, parent)
    }

    fun getCustomView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val mLayoutInflater: LayoutInflater = LayoutInflater.from(mContext)
        // A new row is inflated on every call and convertView is not reused. Passing parent with
        // false applies its layout params without attaching the row.
        val row = mLayoutInflater.inflate(res, parent, false)

        val tvName: TextView? = row.findViewById(R.id.txtListItem)
        tvName!!.text = mPlanList.get(position).planName
        var tf_regular: Typeface = Typeface.createFromAsset(
            mContext.assets,
            "Lato-Regular.ttf"
        )
        tvName.typeface = tf_regular
        tvName.setTextSize(16f)


        return row
    }
}
