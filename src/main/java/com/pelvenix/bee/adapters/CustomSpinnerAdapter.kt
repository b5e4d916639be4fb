/*
 * Spinner adapter that shows each string of mArray in the txtListItem view of a given row layout,
 * for both the closed spinner and its drop-down. The base ArrayAdapter holds no items, so the
 * three-argument constructor must be used to set mArray and contextDetail before getCount or
 * getView runs.
 */
package com.pelvenix.bee.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.pelvenix.bee.R

class CustomSpinnerAdapter(context: Context, resource: Int) : ArrayAdapter<String>(context, resource) {
    lateinit var contextDetail: Context
    lateinit var mArray: Array<String>
    var resource = 0
    constructor(
        contextVal: Context,
        resources: Int,
        mListVal: Array<String>
    ) : this(contextVal, resources) {
        contextDetail = contextVal
        mArray = mListVal
        resource = resources
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Inflated without a parent on every call, and convertView is not reused.
        val view: View = View.inflate(contextDetail, resource, null)
        //fetch the UI's reference
        val title: TextView = view.findViewById(R.id.txtListItem)
        title.text = mArray[position]
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return getView(position, convertView, parent)
    }

    override fun getCount(): Int {
        return mArray.size
    }

}
