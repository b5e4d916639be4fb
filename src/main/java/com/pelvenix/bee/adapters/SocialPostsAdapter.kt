/*
 * Shows a fixed feed of nine rows with no data source; each row gets the same name, placeholder
 * avatar and sample post text. Binding switches extra sections on by position: row 0 shows the
 * first-stories block, and rows 1, 5 and 8 show ads and stories. The share button sends the first
 * 30 characters of the row's post as plain text through an ACTION_SEND intent.
 */
package com.pelvenix.bee.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pelvenix.bee.R
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Only a context is taken, because all row content is fixed in onBindViewHolder.
 */
class SocialPostsAdapter(val context: Context) : RecyclerView.Adapter<SocialPostsAdapter.CustomViewHolder>() {
    class CustomViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        val iv_profile: CircleImageView
        val tv_name: TextView
        val tv_post: TextView
        val rlShare: RelativeLayout
        val storiesPager: AutoScrollViewPager
        val rlAds: RelativeLayout
        val rlStories: RelativeLayout
        val rlFirstStories: RelativeLayout


        init {
            iv_profile =itemView!!.findViewById(R.id.iv_profile)
            tv_name = itemView.findViewById(R.id.tv_name)
            tv_post = itemView.findViewById(R.id.tv_post)
            rlShare = itemView.findViewById(R.id.rlShare)
            storiesPager=itemView.findViewById(R.id.viewPager)
            rlAds=itemView.findViewById(R.id.rlAds)
            rlStories=itemView.findViewById(R.id.rlStories)
            rlFirstStories=itemView.findViewById(R.id.rlFirstStories)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // viewType is ignored, so all nine rows share the social_recycler_items layout.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.social_recycler_items, null)
        return CustomViewHolder(v)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // With positions 0–8, `position%4==1` matches 1 and 5, and the `position==8` clause adds
        // row 8. Both branches set visibility so that recycled rows lose sections shown at an
        // earlier position.
        if((position!=0 && position%4==1)||(position!=0 && position==8)){
            holder.rlAds.visibility=View.VISIBLE
            holder.rlStories.visibility=View.VISIBLE
        }else{
            holder.rlAds.visibility=View.GONE
            holder.rlStories.visibility=View.GONE
        }
        // Only row 0 shows the first-stories block, and every other row hides it explicitly.
        if(position==0){
            holder.rlFirstStories.visibility=View.VISIBLE
        }else{
            holder.rlFirstStories.visibility=View.GONE
        }
        val font = Typeface.createFromAsset(context.assets, "Lato-Bold.ttf")
        holder.tv_name.typeface = font
        holder.tv_name.setText("SANDRA")
        // The placeholder drawable skips both the disk and memory caches, so it is decoded again
        // on each bind.
        Glide.with(context)
            .load(R.drawable.placeholder)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(holder.iv_profile)

        holder.tv_post.setText("Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum. Sed ut perspiciatis unde omnis iste natus error sit voluptatem accusantium doloremque.")
        holder.rlShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val sharingIntent =Intent(android.content.Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ExodusoSocial")
                var shareBody:String
                // Text longer than 30 characters is cut to 30 and followed by "...  \n"; shorter
                // text is kept whole and followed by "... \n". The fixed post is longer than 30,
                // so the first branch applies.
                val msgLen = holder.tv_post.getText().toString().length
                if (msgLen > 30) {
                    shareBody = holder.tv_post.getText().toString().substring(0, 30) + "...  \n" + "Download app for more information"
                } else {
                    shareBody = holder.tv_post.getText().toString().substring(0, msgLen) + "... \n" + "Download app for more information"
                }
                // The subject is the fixed "ExodusoSocial" string, and the body is the truncated
                // text plus the download line.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody)
                context.startActivity(sharingIntent)
            }
        })
        holder.tv_name.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })
    }


    override fun getItemCount(): Int {
        // The count is fixed at 9, so positions run from 0 to 8 and the `position==8` case in
        // binding is the last row.
        return (9)
    }


}
