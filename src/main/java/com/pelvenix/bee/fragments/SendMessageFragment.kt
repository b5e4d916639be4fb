/*
 * Shows the signed-in user's sent items in a list, fetched from the server by a Retrofit call
 * keyed by the stored user id. onCreateView binds the views, locks list scrolling and starts the
 * first fetch when a network is present; swipe-to-refresh repeats that fetch. callSentItemsAPI
 * disables the host activity's controls by role before enqueueing, and every path that ends a
 * fetch re-enables them, restores scrolling and hides both spinners. A response hands the list to
 * loadRecyclerView, while failures retry at once and share sendmsgAPICount until the limit passes.
 */
package com.pelvenix.bee.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.adapters.SendMessageAdapter
import com.pelvenix.bee.customview.CustomLinearLayout
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.SentItemDetails
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendMessageFragment : Fragment() {
    /**
     * Counts consecutive failed sentItems calls. It resets on any response, when retries end and
     * whenever the view is recreated.
     */
    private var sendmsgAPICount = 0
    private var role: String = ""
    private lateinit var recyclerView: RecyclerView
    private lateinit var rlSpinner: RelativeLayout
    private var mSentItemsList: ArrayList<SentItemDetails> = ArrayList<SentItemDetails>()
    private lateinit var adapter: SendMessageAdapter
    private lateinit var rlHead: RelativeLayout
    private lateinit var txtNoItems: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var layoutManager: CustomLinearLayout

    companion object {
        fun newInstance(): SendMessageFragment {
            val args = Bundle()
            val fragment = SendMessageFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    /**
     * Role is read only when the arguments hold a "role" key; newInstance's empty Bundle has none,
     * so role stays "" and callSentItemsAPI then toggles neither activity's controls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            if (arguments!!.containsKey("role"))
            {
                role = arguments!!.getString("role")
            }
        }
    }
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = View.inflate(context, R.layout.message_fragment, null)
        recyclerView=view.findViewById(R.id.recyclerView)
        rlSpinner=view.findViewById(R.id.rlSpinner)
        rlHead=view.findViewById(R.id.rlHead)
        txtNoItems=view.findViewById(R.id.txtNoItems)
        swipeRefresh=view.findViewById(R.id.swipeRefresh)
        // Scrolling starts locked and is unlocked only by the callback paths, so the list can't be
        // scrolled while a fetch is in flight.
        layoutManager = CustomLinearLayout(context!!)
        layoutManager.setScrollEnabled(false)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        // The font is loaded from the assets each time the view is created, and only txtNoItems
        // uses it.
        val font = Typeface.createFromAsset(this.context!!.assets, "Lato-Regular.ttf")
        txtNoItems.setTypeface(font)
        sendmsgAPICount = 0
        // Offline at creation, no fetch starts and rlSpinner stays as the layout sets it; only a
        // later swipe can load the list.
        if (CommonDetails.checkNetwork(context!!)) {
            rlSpinner.visibility = View.VISIBLE
            callSentItemsAPI()
        }
        else
            Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()

        // A refresh doesn't show rlSpinner. The swipe indicator itself is cleared in the callback,
        // or at once when offline.
        swipeRefresh.setOnRefreshListener {
            if (layoutManager != null)
                layoutManager.setScrollEnabled(false)
            if (CommonDetails.checkNetwork(context!!)) {
                callSentItemsAPI()
            }  else {
                layoutManager.setScrollEnabled(true)
                swipeRefresh.isRefreshing = false
                Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
            }

        }

        return view
    }
    /**
     * Builds a new adapter on each call instead of updating the old one, so the adapter never
     * outlives one result; an empty list hides the recycler and shows txtNoItems instead.
     */
    fun loadRecyclerView(sentItemList : ArrayList<SentItemDetails>) {
        if(sentItemList.size > 0)
        {
            txtNoItems.visibility = View.GONE
            recyclerView.visibility=View.VISIBLE
            adapter = SendMessageAdapter(context!!, sentItemList, role)
            recyclerView.adapter = adapter
        }
        else
        {
            txtNoItems.visibility = View.VISIBLE
            recyclerView.visibility=View.GONE

        }

    }
    /**
     * The casts require the host to be MainActivity for role "user" and ConsultantActivity for
     * "consultant"; any other role skips both the disable here and the enable in the callback.
     */
    private fun callSentItemsAPI() {
         if(role=="user")
        {
            (context as MainActivity).disableControls()
        }
        else if(role=="consultant")
        {
            (context as ConsultantActivity).disableControls()
        }
        val commonDetails = CommonDetails()
        var userId = commonDetails.getUserId(context!!)
        // The user id travels as a plain-text UTF-8 request body.
        val MEDIA_TYPE_TEXT = MediaType.parse("text/plain;charset=utf-8")
        // A new service instance is created from the base Retrofit object on every call, retries
        // included.
        val apiInterface = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val userIdBody: RequestBody = RequestBody.create(MEDIA_TYPE_TEXT, userId)
        apiInterface.sentItems(userIdBody).enqueue(object : Callback<ArrayList<SentItemDetails>> {
            override fun onResponse(call: Call<ArrayList<SentItemDetails>>?,
                           response: Response<ArrayList<SentItemDetails>>?) {
                // Callbacks can arrive after the fragment is detached; with no context, nothing is
                // touched and the counter keeps its value.
                if (context == null) return
                sendmsgAPICount = 0
                rlSpinner.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                // The body replaces the whole list rather than appending to it; an error status
                // keeps the list and shows an error.
                if (response!!.body() == null)
                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
                mSentItemsList = response.body() ?: mSentItemsList
                if(role=="user")
                {
                    (context as MainActivity).enableControls()
                }
                else if(role=="consultant")
                {
                    (context as ConsultantActivity).enableControls()
                }
                if (layoutManager != null)
                    layoutManager.setScrollEnabled(true)
                // This also runs on an error status, so the retained list is redrawn beside the
                // server message.
                loadRecyclerView(mSentItemsList)
            }
            // Worked count from 0: failures one to three raise it to 1, 2 and 3 and retry; the
            // fourth makes it 4, which passes 3 and stops, so four calls fail before giving up.
            override fun onFailure(call: Call<ArrayList<SentItemDetails>>?, t: Throwable?) {
                if (context == null) return
                sendmsgAPICount += 1
                if(sendmsgAPICount > 3)
                {
                    sendmsgAPICount = 0
                    rlSpinner.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    if(role=="user")
                    {
                        (context as MainActivity).enableControls()
                    }
                    else if(role=="consultant")
                    {
                        (context as ConsultantActivity).enableControls()
                    }
                    if (layoutManager != null)
                        layoutManager.setScrollEnabled(true)
                    // After failures, this message appears only once retries are exhausted.
                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
                }
                else
                {
                    // The retry fires at once with no delay. Without a network, the cycle ends
                    // as after the last failure, with the no-internet message.
                    if (CommonDetails.checkNetwork(context!!)) {
                        callSentItemsAPI()
                    }
                    else
                    {
                        sendmsgAPICount = 0
                        rlSpinner.visibility = View.GONE
                        swipeRefresh.isRefreshing = false
                        if(role=="user")
                        {
                            (context as MainActivity).enableControls()
                        }
                        else if(role=="consultant")
                        {
                            (context as ConsultantActivity).enableControls()
                        }
                        layoutManager.setScrollEnabled(true)
                        Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }
}
