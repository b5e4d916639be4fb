/*
 * Binds a list of chat users to rows that show a name, a file code, an unread count badge, an
 * online dot and a profile picture. onCreateViewHolder inflates chatlist_recycler_items into a
 * CustomViewHolder. onBindViewHolder fills that holder from mList at its position. Tapping the row
 * calls the listener stored by setChatListener with the user's id and position. The listener must
 * be set before any row is tapped, because the click handler uses !! on it.
 */
package com.pelvenix.bee.adapters

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pelvenix.bee.R
import com.pelvenix.bee.interfaces.AdapterItemClickListener
import com.pelvenix.bee.model.ChatUsersParcel
import de.hdodenhof.circleimageview.CircleImageView

class ChatListAdapter(val context: Context, val mList: ArrayList<ChatUsersParcel>) : RecyclerView.Adapter<ChatListAdapter.CustomViewHolder>() {
    /**
     * Null until setChatListener is called.
     */
    var mSingleListener: AdapterItemClickListener? = null

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

        //fonts
        var tf_regular: Typeface = Typeface.createFromAsset(context.assets, "Lato-Regular.ttf");
        holder.tv_chatname.typeface = tf_regular
        holder.tv_filename.typeface = tf_regular
        holder.tv_count.typeface = tf_regular

        // A count of exactly "0" hides the badge. Any other value, such as "3", shows the badge
        // with that text.
        if(mList[position].count.equals("0")) {
            holder.rlCount.visibility=View.GONE

        }
        else {
            holder.rlCount.visibility=View.VISIBLE
            holder.tv_count.text=mList[position].count

        }
        // First and last names are joined with a space, and a null part is skipped, e.g.
        // "Ann" and "Lee" give "Ann Lee".
        var name:String = ""
        if (mList[position].fname != null) {
            name = name + mList[position].fname.toString()
        }
        if (mList[position].lname != null) {
            name = name + (if (name.length != 0) " " else "") + mList[position].lname.toString()
        }
        holder.tv_chatname.text = name
        // With a null file_code, the TextView keeps whatever text the holder already had.
        if(mList[position].file_code!=null) {
            holder.tv_filename.text=mList[position].file_code
        }
        // A null status leaves the dot's background as it was. Any value other than "online" shows
        // the grey offline drawable.
        if(mList[position].status != null) {
            if(mList[position].status.equals("online")) {
              holder.iv_online_status.background= ContextCompat.getDrawable(context, R.drawable.online_green)
            }
            else {
                holder.iv_online_status.background= ContextCompat.getDrawable(context, R.drawable.offline_grey)
            }
        }

        // The apiurl string resource is put in front of the stored path to form the load URL, so
        // image must be relative to that base.
        if (mList[position].image != null) {
                Glide
                        .with(context)
                        .load(context.resources.getString(R.string.apiurl) + mList[position].image)
                        .fitCenter()
                        .into(holder.iv_profile)
        } else {
            // Clearing cancels any Glide load still pending for this recycled view, so an earlier
            // user's picture cannot replace the placeholder later.
            Glide.clear(holder.iv_profile)
            holder.iv_profile.setImageResource(R.drawable.placeholder)
        }

        //listener
        holder.rlhd.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                // Uses the position captured when the row was bound. The third argument is always
                // an empty string here.
                mSingleListener!!.onItemClick(mList[position].id, position, "")
            }

        })
    }

    override fun getItemCount(): Int {
       // Both branches equal mList.size.
       return if(mList.size > 0) {
           mList.size
       }
        else {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // The row is inflated without a parent, so RecyclerView supplies its layout params rather
        // than the root's XML layout attributes.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.chatlist_recycler_items, null)
        return CustomViewHolder(view)
    }

    fun setChatListener(mListener: AdapterItemClickListener) {
        mSingleListener = mListener
    }

    //Holder class
    class CustomViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each id must exist in chatlist_recycler_items, and itemView!! throws if the view is
         * null.
         */
        var iv_profile = itemView!!.findViewById<CircleImageView>(R.id.iv_profile)
        var tv_chatname = itemView!!.findViewById<TextView>(R.id.tv_chatname)
        var iv_online_status = itemView!!.findViewById<ImageView>(R.id.iv_online_status)
        var rlhd = itemView!!.findViewById<RelativeLayout>(R.id.rlhd)
        var tv_filename = itemView!!.findViewById<TextView>(R.id.tv_filename)
        var rlCount = itemView!!.findViewById<RelativeLayout>(R.id.rlCount)
        var tv_count = itemView!!.findViewById<TextView>(R.id.tv_count)
    }

}
