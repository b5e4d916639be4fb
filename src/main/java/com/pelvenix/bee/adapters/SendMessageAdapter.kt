/*
 * Shows a list of sent messages in a RecyclerView, one row per SentItemDetails, filling each row's
 * views from the item's date, subject, HTML message, sender name and read status. Clicking a row
 * copies the item's non-null fields into an ExpandableParcel, may sync the adapter's prefList with
 * read-state keys in shared preferences, and then opens SendMessageReplyFragment. The prefList
 * starts empty and is shared by every row's click listener. The role decides which host activity
 * the context is cast to, so the adapter must be built with that activity as its context.
 */
package com.pelvenix.bee.adapters

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.fragments.SendMessageReplyFragment
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.ExpandableParcel
import com.pelvenix.bee.model.PreferenceData
import com.pelvenix.bee.model.SentItemDetails
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * role is compared with "user" and "consultant" when a row is clicked; any other value opens no
 * fragment.
 */
class SendMessageAdapter(val context: Context, val mList: List<SentItemDetails>,val role: String) : RecyclerView.Adapter<SendMessageAdapter.CustomViewHolder>() {
    /**
     * Read-state entries loaded from shared preferences. A click touches preferences only while
     * the size is at most the clicked position.
     */
    private val prefList: ArrayList<PreferenceData> ;
    init {
        // Because the list starts empty, the first click on any row finds prefList.size (0) <=
        // position and enters the preferences branch.
        prefList=ArrayList()
    }
    class CustomViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        val txtDate: TextView
        val txtProcess: TextView
        val txtDetail: TextView
        val txtFrom: TextView
        val txtFromHd: TextView
        val txtTime: TextView
        val viewGroup: LinearLayout
        val llView: LinearLayout
        val rlBlueTick: RelativeLayout

        init {
            // The view passed in must be non-null, because the `!!` throws before any lookup runs.
            txtDate =itemView!!.findViewById(R.id.txtDate)
            txtProcess =itemView.findViewById(R.id.txtProcess)
            txtDetail =itemView.findViewById(R.id.txtDetail)
            txtFrom =itemView.findViewById(R.id.txtFrom)
            viewGroup =itemView.findViewById(R.id.viewGroup)
            txtFromHd =itemView.findViewById(R.id.txtFromHd)
            llView =itemView.findViewById(R.id.llView)
            txtTime =itemView.findViewById(R.id.txtTime)
            rlBlueTick =itemView.findViewById(R.id.rlBlueTick)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // viewType is ignored, so every row uses the same send_message_recycler_items layout.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.send_message_recycler_items, null)
        return CustomViewHolder(v)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // Only llView and the tick are reset here; text views keep a recycled row's old text when
        // the matching field is null.
        holder.llView.visibility= View.VISIBLE
        val font = Typeface.createFromAsset(context.assets, "Lato-Bold.ttf")
        holder.txtProcess.typeface = font
        val regularFont = Typeface.createFromAsset(context.assets, "Lato-Regular.ttf")
        holder.txtDate.typeface = regularFont
        holder.txtDetail.typeface = regularFont
        holder.txtFrom.typeface = regularFont
        holder.txtFromHd.typeface = regularFont
        holder.txtTime.typeface = regularFont
        // The stored "yyyy-MM-dd hh:mm a" value is re-emitted as "dd-MM-yyyy hh:mm a", and
        // splitting on spaces gives date, clock time and AM/PM marker. The time view joins the
        // last two parts without a space, so "02:30" and "PM" show as "02:30PM". A value that does
        // not match the input pattern makes parse throw.
        if(mList[position].date_time!=null) {
            val oldSdf = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US)
            val date = oldSdf.parse(mList[position].date_time)
            val newSdf = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)
            val newD=newSdf.format(date)
            val datValue=newD.split(" ")
            holder.txtTime.setText(datValue[1]+datValue[2])
            holder.txtDate.setText(datValue[0])
        }

        if(mList[position].subject!=null){
            holder.txtProcess.setText(mList[position].subject)
        }
        if(mList[position].message!=null){
            // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24 (N),
            // so older devices use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.txtDetail.setText(Html.fromHtml(mList[position].message, Html.FROM_HTML_MODE_COMPACT))
            } else {
                holder.txtDetail.setText(Html.fromHtml(mList[position].message))
            }
        }
        if(mList[position].from_name!=null) {
            holder.txtFrom.setText(mList[position].from_name)
        }
        // "0" hides the tick and "1" shows it; any other value leaves the visibility the recycled
        // view already had.
        if(mList[position].read_status.equals("0")){
            holder.rlBlueTick.visibility=View.GONE
        }else if(mList[position].read_status.equals("1")){
            holder.rlBlueTick.visibility=View.VISIBLE
        }
        holder.viewGroup.setOnClickListener(object : View.OnClickListener {
            // The listener uses the position captured at bind time to index mList.
            override fun onClick(v: View?) {
                var pd=ExpandableParcel()
                if(mList[position].date_time!=null){
                    pd.date=mList[position].date_time
                }
                if(mList[position].message!=null){
                    pd.message=mList[position].message
                }
                if(mList[position].subject!=null){
                    // The subject is stored in the parcel's process field.
                    pd.process=mList[position].subject
                }
                if(mList[position].from_name!=null){
                    pd.fromName=mList[position].from_name
                }
                // Preferences are touched only when prefList has no entry at this index. For
                // example, after a reload of three entries, clicks on rows 0–2 skip straight to
                // opening the fragment.
                if(prefList.size<=position) {
                    var sharedpreferences = context.getSharedPreferences(CommonDetails.Companion.PREF_NAME, Context.MODE_PRIVATE);
                    // Status_size holds how many indexed entries are stored; 0 means none have
                    // been written yet.
                    var keySize = sharedpreferences.getInt("Status_size", 0);
                    if (keySize == 0) {
                        var editor = sharedpreferences.edit();
                        // The keys use the clicked position, but Status_size is set from the list
                        // size. So a first click on row 5 writes "Position 5" and "5" and sets
                        // Status_size to 1.
                        editor.putInt("Position " + position, 0);
                        editor.putBoolean(position.toString(), false);
                        var pref = PreferenceData()
                        pref.keyVal = 0
                        pref.status = false
                        prefList.add(pref);

                        editor.putInt("Status_size", (prefList.size));
                        editor.apply();
                    } else {
                        // Load the stored states in place of any loaded before, then write the
                        // list back to preferences
                        prefList.clear()
                        // Entries 0 to keySize-1 are read back, and any missing key yields 0 or
                        // false.
                        for ( i in 0..keySize - 1) {
                            val pre =
                                PreferenceData()
                            pre.keyVal = (sharedpreferences.getInt("Position " + i, 0))
                            pre.status = (sharedpreferences.getBoolean(i.toString(), false))
                            prefList.add(pre);
                        }
                        var editor = context.getSharedPreferences(
                            CommonDetails.Companion.PREF_NAME,
                            Context.MODE_PRIVATE
                        ).edit();
                        var keySize = prefList.size;
                        if (keySize >= 0) {
                            // The range 0..keySize is inclusive, so it runs one extra time; the `i
                            // < prefList.size` check skips that last index. Each entry is written
                            // back under the same keys it was read from.
                            for (i in 0..keySize) {
                                if (i < prefList.size) {
                                    editor.remove("Position " + i);
                                    editor.putInt("Position " + i, prefList[i].keyVal);
                                    editor.putBoolean(i.toString(), prefList[i].status);
                                }
                            }
                        }
                        editor.putInt("Status_size", (prefList.size));
                        // apply() commits the edits to memory at once and writes them to disk in
                        // the background.
                        editor.apply();
                    }
                }
              // The fragment receives the parcel, the clicked position and the role.
              var frag=SendMessageReplyFragment.Companion.newInstance(pd,position,role)
                if(role.equals("user")){
                    (context as MainActivity).replaceFragment(frag,"SendReply");
                }else if(role.equals("consultant")){
                    (context as ConsultantActivity).replaceFragment(frag,"SendReply");
                }
            }
        })
        }


    override fun getItemCount(): Int {
        // The count equals the list size, and an empty list gives 0.
        return if (mList != null && mList.size > 0)  mList.size else  (0)
    }




}
