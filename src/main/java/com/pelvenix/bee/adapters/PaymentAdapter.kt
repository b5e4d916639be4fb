/*
 * Lists payment stages in a RecyclerView, one row per PaymentDetails, where each row pairs label
 * views with value views in a PaymentViewHolder. onCreateViewHolder loads the regular font into a
 * shared field, and onBindViewHolder applies it to all twelve text views. With an empty list the
 * adapter still reports one row, which binds with blank values under its labels.
 */
package com.pelvenix.bee.adapters

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.pelvenix.bee.R
import com.pelvenix.bee.model.PaymentDetails

import java.text.SimpleDateFormat

class PaymentAdapter(val context: Context, val mPaymentList: ArrayList<PaymentDetails>)
    : RecyclerView.Adapter<PaymentViewHolder>() {

    /**
     * Set in onCreateViewHolder, which RecyclerView calls before binding a holder, so it is ready
     * when binding begins. It is reassigned each time a holder is created.
     */
    lateinit var typeface: Typeface

    override fun onBindViewHolder(holder: PaymentViewHolder, position: Int) {
        holder.txtStgNoHd.typeface = typeface
        holder.txtStgNo.typeface = typeface

        holder.txtStgNameHd.typeface = typeface
        holder.txtStgName.typeface = typeface

        holder.txtDateHd.typeface = typeface
        holder.txtDate.typeface = typeface

        holder.txtCurrencyHd.typeface = typeface
        holder.txtCurrency.typeface = typeface

        holder.txtStatusHd.typeface = typeface
        holder.txtStatus.typeface = typeface

        holder.txtAmountHd.typeface = typeface
        holder.txtAmt.typeface = typeface

        // Clearing first stops a recycled row from keeping a previous item's values when a field
        // here is null.
        holder.txtStgNo.text = ""
        holder.txtStgName.text = ""
        holder.txtDate.text = ""
        holder.txtCurrency.text = ""
        holder.txtStatus.text = ""
        holder.txtAmt.text = ""

        // Guards the placeholder row that getItemCount reports for an empty list, where position 0
        // has no item.
        if (mPaymentList.size > 0) {
            if (mPaymentList[position].p_order != null) {
                holder.txtStgNo.text = mPaymentList[position].p_order
            }

            if (mPaymentList[position].stage_name != null) {
                holder.txtStgName.text = mPaymentList[position].stage_name
            }

            if (mPaymentList[position].end_date != null && mPaymentList[position].end_date.isNotEmpty()) {
                // Converts a date-only value from year-month-day to day-month-year order. These
                // formats use the device's default locale, and an unparseable value throws
                // ParseException.
                val originalFormat = SimpleDateFormat("yyyy-MM-dd")
                val date = originalFormat.parse(mPaymentList[position].end_date)
                val targetFormat = SimpleDateFormat("dd-MM-yyyy")
                val formattedDate = targetFormat.format(date)
                holder.txtDate.text = formattedDate
            }

            if (mPaymentList[position].currency != null) {
                holder.txtCurrency.text = mPaymentList[position].currency
            }

            // Only the status code "2" counts as paid; null or any other code shows Not Paid.
            if (mPaymentList[position].status != null && mPaymentList[position].status == "2") {
                holder.txtStatus.text = "Paid"
            } else {
                holder.txtStatus.text = "Not Paid"
            }

            if (mPaymentList[position].amount != null) {
                holder.txtAmt.text = mPaymentList[position].amount
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentViewHolder {
        val view: View = View.inflate(context, R.layout.recycler_payment_items, null)
        typeface = Typeface.createFromAsset(context.assets, "Lato-Regular.ttf")
        return PaymentViewHolder(view)
    }

    /**
     * Never returns 0, so an empty list still yields one placeholder row.
     */
    override fun getItemCount(): Int {
        if (mPaymentList.size > 0)
            return mPaymentList.size
        return 1
    }

}
