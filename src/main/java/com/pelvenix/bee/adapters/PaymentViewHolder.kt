/*
 * Holds the text views of one payment row, looked up once when the holder is created so
 * PaymentAdapter can set fonts and values without searching again. Each value view, such as
 * txtStgNo, is paired with a label view whose name ends in Hd. Only the value views receive data
 * text; the labels get just the font.
 */
package com.pelvenix.bee.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.pelvenix.bee.R

class PaymentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val txtStgNoHd: TextView = itemView.findViewById(R.id.txtStgNoHd)
    val txtStgNo: TextView = itemView.findViewById(R.id.txtStgNo)

    val txtStgNameHd: TextView = itemView.findViewById(R.id.txtStgNameHd)
    val txtStgName: TextView = itemView.findViewById(R.id.txtStgName)

    val txtDateHd: TextView = itemView.findViewById(R.id.txtDateHd)
    val txtDate: TextView = itemView.findViewById(R.id.txtDate)

    val txtCurrencyHd: TextView = itemView.findViewById(R.id.txtCurrencyHd)
    val txtCurrency: TextView = itemView.findViewById(R.id.txtCurrency)

    val txtStatusHd: TextView = itemView.findViewById(R.id.txtStatusHd)
    val txtStatus: TextView = itemView.findViewById(R.id.txtStatus)

    val txtAmt: TextView = itemView.findViewById(R.id.txtAmt)
    val txtAmountHd: TextView = itemView.findViewById(R.id.txtAmountHd)

}
