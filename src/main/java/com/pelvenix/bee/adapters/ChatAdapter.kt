/*
 * Shows chat messages in a RecyclerView as two kinds of bubble, picked per item from its type
 * string. getItemViewType maps "left" and "right" to TYPE_LEFT and TYPE_RIGHT. onCreateViewHolder
 * inflates chat_left or chat_right with the matching holder. onBindViewHolder sends each holder to
 * leftLayout or rightLayout, which set the Lato font and fill in the message and time from
 * dataList. The adapter keeps the list object passed to its constructor, so changes to that list
 * show once the RecyclerView is notified.
 */
package com.pelvenix.bee.adapters

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvenix.bee.R
import com.pelvenix.bee.model.ChatDetails

class ChatAdapter(context: Context, dataList: java.util.ArrayList<ChatDetails>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var context: Context
    /**
     * View type codes that getItemViewType, onCreateViewHolder and onBindViewHolder all compare
     * against, so the three stay in step if these values change.
     */
    var TYPE_LEFT = 0
    var TYPE_RIGHT = 1
    /**
     * The empty list is replaced in init by the constructor's list, because property initializers
     * run before the init block.
     */
    var dataList: ArrayList<ChatDetails> = ArrayList()
    override fun getItemViewType(position: Int): Int {
        // A type of "left" gives 0 and "right" gives 1. Any other string, including different
        // case, gives -1, and onCreateViewHolder then throws.
        val type = dataList[position].type
        return if (type == "left") {
            TYPE_LEFT
        }
        else if (type == "right") {
            TYPE_RIGHT
        }
        else {
            -1
        }
    }

    override fun getItemCount(): Int {
        // Both branches equal dataList.size, so an empty list gives 0 rows.
        return if (dataList.size > 0) {
            dataList.size
        } else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_LEFT) {
            val view = inflater.inflate(R.layout.chat_left, parent, false)
            LeftViewHolder(view)
        }
        else if (viewType == TYPE_RIGHT) {
            val view = inflater.inflate(R.layout.chat_right, parent, false)
            RightViewHolder(view)
        }
        else {
            throw RuntimeException("The type has to be LEFT or RIGHT")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder,
                                  position: Int) {
        // RecyclerView stores the type from getItemViewType on the holder, so each cast below
        // matches the class that onCreateViewHolder made for that type.
        val itemViewType = holder.itemViewType
        if (itemViewType == TYPE_LEFT) {
            leftLayout(holder as LeftViewHolder,position)
        } else if (itemViewType == TYPE_RIGHT) {
            rightLayout(holder as RightViewHolder,position)
        }
    }

    //left chat
    fun leftLayout(holder: LeftViewHolder,position: Int) {
        // The font is loaded from assets on every bind. An asset with this exact name must exist,
        // or createFromAsset fails.
        var tf_regular: Typeface = Typeface.createFromAsset(context.assets, "Lato-Regular.ttf");
        holder.tv_chatleft.typeface =tf_regular
        holder.tv_chatleft_time.typeface =tf_regular
        // Leading and trailing whitespace is trimmed, e.g. "  hi \n" shows as "hi".
        holder.tv_chatleft.text = dataList[position].message.trim()
        // date_time is shown exactly as stored, with no formatting.
        holder.tv_chatleft_time.text = dataList[position].date_time
    }

    //right chat
    fun rightLayout(holder: RightViewHolder,position: Int) {
        var tf_regular: Typeface = Typeface.createFromAsset(context.assets, "Lato-Regular.ttf");
        holder.tv_chatright.typeface =tf_regular
        holder.tv_chatright_time.typeface =tf_regular
        // Trimmed the same way as the left bubble.
        holder.tv_chatright.text = dataList[position].message.trim()
        holder.tv_chatright_time.text = dataList[position].date_time
    }

    class LeftViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! throws if itemView is null, and both ids must exist in the chat_left layout.
         */
        var tv_chatleft = itemView!!.findViewById<TextView>(R.id.tv_chatleft)
        var tv_chatleft_time = itemView!!.findViewById<TextView>(R.id.tv_chatleft_time)
    }

    class RightViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        var tv_chatright = itemView!!.findViewById<TextView>(R.id.tv_chatright)
        var tv_chatright_time = itemView!!.findViewById<TextView>(R.id.tv_chatright_time)

    }

    /**
     * Runs after the property initializers, so it overwrites the empty dataList and gives context
     * its only value.
     */
    init {
        this.dataList = dataList;
        this.context = context
    }
}
