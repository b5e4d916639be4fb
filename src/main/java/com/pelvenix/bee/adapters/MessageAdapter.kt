/*
 * Binds each MessageDetails entry to a message row, styling it by read status, reformatting its
 * timestamp and rendering its HTML body. Tapping a row copies the message into an
 * ExpandableParcel, rewrites a set of per-position keys in the shared preferences file named by
 * CommonDetails.PREF_NAME, and then asks the hosting activity to show a MessageReplyFragment. The
 * role picks the host, so the context passed in must be a MainActivity for "user" or a
 * ConsultantActivity for "consultant".
 */
package com.pelvenix.bee.adapters

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.customview.UlTagHandler
import com.pelvenix.bee.fragments.MessageReplyFragment
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.ExpandableParcel
import com.pelvenix.bee.model.MessageDetails
import com.pelvenix.bee.model.PreferenceData

import java.text.SimpleDateFormat
import java.util.Locale

class MessageAdapter(val context: Context, val mList: List<MessageDetails>, val role: String) : RecyclerView.Adapter<MessageAdapter.CustomViewHolder>() {

    /**
     * Each row click fills this list from preferences; entries are appended and the list is never
     * cleared here, so it grows across clicks.
     */
    private val prefList = arrayListOf<PreferenceData>()


    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // Both fonts are loaded from assets on every bind, so the Lato files must exist under
        // assets or binding throws.
        val typeface = Typeface.createFromAsset(context.assets, "Lato-Bold.ttf")
        val typefaceRegular = Typeface.createFromAsset(context.assets, "Lato-Regular.ttf")
        holder.txtProcess.typeface = typeface
        holder.txtDate.typeface = typefaceRegular
        holder.txtDetail.typeface = typefaceRegular
        holder.txtFrom.typeface = typefaceRegular
        holder.txtFromHd.typeface = typefaceRegular
        holder.txtTime.typeface = typefaceRegular

        // Only "0" (closed envelope, shaded row) and "1" (open envelope, white row) are styled;
        // any other value leaves whatever a recycled holder last showed.
        if (mList[position].read_status.equals("0")) {
            holder.imgMail.background = ContextCompat.getDrawable(context, R.drawable.closeenvelope)
            holder.rlRight.setBackgroundColor(ContextCompat.getColor(context, R.color.shade))
        } else if (mList[position].read_status.equals("1")) {
            holder.imgMail.background = ContextCompat.getDrawable(context, R.drawable.openmail)
            holder.rlRight.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        }

        if (mList[position].date_time != null) {
            // The stored value must match yyyy-MM-dd hh:mm a, otherwise parse throws a
            // ParseException inside the bind.
            val originalFormat = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US)
            val targetFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)

            var output: String = targetFormat.format(originalFormat.parse(mList[position].date_time))
            // "dd-MM-yyyy", "hh:mm", "a"
            var spl = output.split(" ")
            // The reformatted string splits on spaces into date, time and AM/PM marker; time and
            // marker are joined with no space, so 09:30 PM is shown as 09:30PM.
            holder.txtTime.text = spl[1] + spl[2]
            holder.txtDate.text = spl[0]
        }

        // Null fields are skipped rather than cleared, so a reused holder keeps the previous row's
        // text.
        if (mList[position].subject != null) {
            holder.txtProcess.text = mList[position].subject
        }

        if (mList[position].message != null) {
            // API 24 and above use the compact HTML mode; older versions use the deprecated
            // overload with UlTagHandler as the tag handler.
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                holder.txtDetail.text = Html.fromHtml(mList[position].message, Html.FROM_HTML_MODE_COMPACT)
            } else {
                holder.txtDetail.text = Html.fromHtml(mList[position].message, null, UlTagHandler())
            }
        }

        if (mList[position].from_name != null) {
            holder.txtFrom.text = mList[position].from_name
        }


        // The lambda captures the position from the last bind, so mList is indexed with the
        // position the row had when it was last bound.
        holder.viewGroup.setOnClickListener {
            var extendModel = ExpandableParcel()
            if (mList[position].date_time != null) {
                extendModel.date = mList[position].date_time
            }
            if (mList[position].message != null) {
                extendModel.message = mList[position].message
            }
            if (mList[position].subject != null) {
                extendModel.process = mList[position].subject
            }
            if (mList[position].from_name != null) {
                extendModel.fromName = mList[position].from_name
            }
            if (mList[position].message_id != null) {
                extendModel.message_id = mList[position].message_id
            }

            // Reads back Status_size entries written by earlier clicks; each entry's message_id
            // comes from the single key "message_id " (with a trailing space), so every entry gets
            // the same id.
            val prefs: SharedPreferences = context.getSharedPreferences(CommonDetails.PREF_NAME, Context.MODE_PRIVATE)
            val capacity = prefs.getInt("Status_size", 0)

            for (i in 0..(capacity - 1)) {
                var data = PreferenceData()
                data.message_id = prefs.getString("message_id ", "")
                data.keyVal = prefs.getInt("Position " + i, 0)
                data.status = prefs.getBoolean(i.toString(), false)
                prefList.add((data))
            }

            // For each index i this stores "Position i" = i and the boolean key "i" = false,
            // resetting every row's flag; "message_id " is overwritten on each pass and ends up
            // holding the last item's id. The pass where i equals the size writes nothing and
            // breaks.
            val editor = context.getSharedPreferences(CommonDetails.PREF_NAME, Context.MODE_PRIVATE).edit()
            for (i in 0..mList.size) {
                if (i < mList.size) {
                    editor.remove("Position " + i)
                    editor.putString("message_id ", mList[i].message_id)
                    editor.putInt("Position " + i, i)
                    editor.putBoolean(i.toString(), false)
                }
                if (i == mList.size) {
                    break
                }
            }
            editor.putInt("Status_size", mList.size) //  key stores the SIZE of array
            editor.apply()

            // For roles other than "user" and "consultant", the fragment is built but nothing is
            // shown; a context of the wrong activity type throws a ClassCastException.
            val fragment = MessageReplyFragment.newInstance(extendModel, position, role)
            if (role == "user") {
                (context as MainActivity).replaceFragment(fragment, "Reply")
            } else if (role == "consultant") {
                (context as ConsultantActivity).replaceFragment(fragment, "Reply")
            }
        }
    }


    /**
     * Always equals mList.size; an empty list yields 0.
     */
    override fun getItemCount(): Int {
        return if (mList.size > 0) {
            mList.size
        } else {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // The layout is inflated with a null parent, so the layout params declared on the XML root
        // are not applied.
        return CustomViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.message_recycler_items, null))
    }

    /**
     * The inflated layout must contain every id below; a missing view makes the holder throw.
     */
    class CustomViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        val txtDate: TextView = itemView!!.findViewById(R.id.txtDate)
        val txtProcess: TextView = itemView!!.findViewById(R.id.txtProcess)
        val txtDetail: TextView = itemView!!.findViewById(R.id.txtDetail)
        val txtFrom: TextView = itemView!!.findViewById(R.id.txtFrom)
        val viewGroup: LinearLayout = itemView!!.findViewById(R.id.viewGroup)
        val txtFromHd: TextView = itemView!!.findViewById(R.id.txtFromHd)
        val llView: LinearLayout = itemView!!.findViewById(R.id.llView)
        val txtTime: TextView = itemView!!.findViewById(R.id.txtTime)
        val imgMail: ImageView = itemView!!.findViewById(R.id.imgMail)
        val rlRight: RelativeLayout = itemView!!.findViewById(R.id.rlRight)
    }
}
