/*
 * Shows a vertical list of chat users passed in through arguments and opens a chat screen for the
 * tapped one. newInstance stores the list in a Bundle under "chatusers", and onCreate reads it
 * back into mChatUsersParcel. onCreateView then builds the RecyclerView, whose adapter reports
 * taps to onItemClick through this fragment.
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
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.adapters.ChatListAdapter
import com.pelvenix.bee.interfaces.AdapterItemClickListener
import com.pelvenix.bee.model.ChatUsersParcel

class ChatListFragment : Fragment(), AdapterItemClickListener {

    private lateinit var rv_user_list: RecyclerView
    /**
     * Starts empty so the adapter has a list even when no arguments were given; onCreate replaces
     * it with the argument list.
     */
    private var mChatUsersParcel = ArrayList<ChatUsersParcel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mChatUsersParcel = it.getParcelableArrayList("chatusers")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var v: View = inflater.inflate(R.layout.fragment_chat_list, container, false);

        rv_user_list = v.findViewById(R.id.rv_user_list)


        var linearLayoutManager = LinearLayoutManager(getContext())
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        rv_user_list.layoutManager = linearLayoutManager
        rv_user_list.setHasFixedSize(true)
        // Must run after rv_user_list is assigned above, because loadRecyclerView sets the adapter
        // on that lateinit field.
        loadRecyclerView()
        return v
    }

    fun loadRecyclerView() {

        var adapter: ChatListAdapter =
            ChatListAdapter(getContext()!!, mChatUsersParcel)
        adapter.setChatListener(this)
        rv_user_list.setAdapter(adapter)
    }

    companion object {
        @JvmStatic
        fun newInstance(mChatUsersParcel: ArrayList<ChatUsersParcel>) =
            ChatListFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList("chatusers", mChatUsersParcel)
                }
            }
    }

    override fun onItemClick(id: String, position: Int, status: String) {
        // position indexes the same list that was given to the adapter, so the tapped row maps
        // straight to its ChatUsersParcel.
        val chatUser = mChatUsersParcel[position]

        // The "consultant" role is fixed here and the context is cast to ConsultantActivity, so
        // the host must be that activity.
        val chatFragment = ChatFragment.newInstance(chatUser, "consultant")
        (getContext() as ConsultantActivity).replaceFragment(chatFragment, "Chat")

    }
}
