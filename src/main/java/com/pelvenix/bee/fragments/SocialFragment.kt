/*
 * Shows a vertical list of social posts whose adapter is built from the context alone. newInstance
 * stores a class-type string under "classtype" in the arguments, and onCreateView copies it into
 * classType before setting up the list. Each creation of the view attaches a freshly built
 * adapter.
 */
package com.pelvenix.bee.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelvenix.bee.R
import com.pelvenix.bee.adapters.SocialPostsAdapter

class SocialFragment : Fragment() {
    private var isFirstTime = true
    private lateinit var postAdapter: SocialPostsAdapter
    private lateinit var rv_posts: RecyclerView
    private var classType : String = ""
companion object {
    fun newInstance(classType: String): SocialFragment {
       val args : Bundle = Bundle()
        args.putString("classtype",classType)
        var fragment = SocialFragment()
        fragment.arguments = args
        return fragment
    }
}
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        var view: View = View.inflate(context, R.layout.fragment_social_home, null)
        isFirstTime = true
        rv_posts = view.findViewById(R.id.rv_posts)
        if (arguments != null) {
            if (arguments!!.containsKey("classtype"))
            {
                classType = arguments!!.getString("classtype")
            }
        }
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rv_posts.layoutManager = layoutManager
        rv_posts.setHasFixedSize(true)

        loadRecyclerView()

        return view
    }
    /**
     * Each call replaces any earlier adapter with a new one, so state held by the old one is
     * dropped; the fragment must be attached for the context to be present.
     */
    private fun loadRecyclerView() {
            postAdapter = SocialPostsAdapter(context!!)
            rv_posts.adapter = postAdapter
        }
}
