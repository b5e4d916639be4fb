/*
 * Shows the signed-in user's messages in a vertical list, fetched from the server through Retrofit
 * when the view is created and again on each swipe-to-refresh. callMessageAPI drives each load: it
 * disables the host activity's controls and the list's scrolling, then posts the user id. Its
 * callback either replaces mItemList and calls loadRecyclerView, or retries on failure.
 * msgAPICount is the failure counter shared between attempts; every path that ends a load resets
 * it to 0, hides the spinner, stops the refresh indicator and turns controls and scrolling back
 * on.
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
import com.pelvenix.bee.adapters.MessageAdapter
import com.pelvenix.bee.customview.CustomLinearLayout
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.MessageDetails

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MessageAdapter
    private lateinit var layoutManager: CustomLinearLayout
    /**
     * Replaced as a whole by each successful response body; loadRecyclerView reads whatever it
     * holds at that moment.
     */
    private var mItemList = ArrayList<MessageDetails>()
    private var rlHead: RelativeLayout? = null
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var rlSpinner: RelativeLayout
    private lateinit var txtNoItems: TextView
    /**
     * Counts consecutive failed attempts within one load and is 0 at the start of every load.
     */
    private var msgAPICount: Int = 0
    /**
     * Only "user" and "consultant" pick a host activity to cast to; any other value, including the
     * empty default, skips the enable and disable calls but is still passed to the adapter.
     */
    private var role = ""

    companion object {
        /**
         * The bundle holds no "role" entry, so onCreate leaves role empty for fragments built
         * here.
         */
        fun newInstance(): MessageFragment {
            val bundle = Bundle()
            val fragment = MessageFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Without this key check role keeps its empty default instead of being overwritten.
            if (arguments!!.containsKey("role")) {
                role = arguments!!.getString("role")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = View.inflate(context, R.layout.message_fragment, null)

        recyclerView = view.findViewById(R.id.recyclerView)
        rlSpinner = view.findViewById(R.id.rlSpinner)
        rlHead = view.findViewById(R.id.rlHead)
        txtNoItems = view.findViewById(R.id.txtNoItems)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)

        layoutManager = CustomLinearLayout(context!!)
        // Scrolling stays off until the first load finishes; the request callbacks switch it back
        // on.
        layoutManager.setScrollEnabled(false)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)

        val typeface = Typeface.createFromAsset(context!!.assets, "Lato-Regular.ttf")
        txtNoItems.typeface = typeface

        if (CommonDetails.checkNetwork(context!!)) {
            rlSpinner.visibility = View.VISIBLE
            // Starts from 0 so failures left from an earlier load do not shorten this load's
            // retries.
            msgAPICount = 0
            callMessageAPI()
        } else {
            // No request is made here, so the spinner is never shown and the controls are never
            // disabled.
            Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
        }

        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (layoutManager != null) {
                    layoutManager.setScrollEnabled(false)
                }
                // A refresh leaves msgAPICount as it is; every finished load has already set it
                // back to 0.
                if (CommonDetails.checkNetwork(context!!))
                    callMessageAPI()
                else {
                    // No request will run, so nothing else would turn scrolling back on or stop
                    // the refresh indicator.
                    layoutManager.setScrollEnabled(true)
                    swipeRefresh.isRefreshing = false
                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.getResources().getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                }
            }
        })
        return view
    }

    /**
     * Builds a new adapter on each call instead of updating the old one, so the list always shows
     * the current mItemList; an empty list hides the RecyclerView and shows txtNoItems.
     */
    fun loadRecyclerView() {
        if (mItemList.size > 0) {
            txtNoItems.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            adapter = MessageAdapter(context!!, mItemList, role)
            recyclerView.adapter = adapter
        } else {
            txtNoItems.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
    }

    private fun callMessageAPI() {

        // Runs on every attempt, retries included, while enableControls runs only where a load
        // ends, so the controls stay disabled across the whole retry chain.
        if (role.equals("user")) {
            (context as MainActivity).disableControls()
        } else if (role.equals("consultant")) {
            (context as ConsultantActivity).disableControls()
        }

        var commonDetails = CommonDetails()

        val userId = commonDetails.getUserId(context!!)


        val mediaType = MediaType.parse("text/plain;charset=utf-8")

        val apiInterface = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)

        // The user id goes to getMessage as a UTF-8 plain-text body part.
        val userIdBody = RequestBody.create(mediaType, userId)

        val call = apiInterface.getMessage(

                userIdBody)

        call.enqueue(object : Callback<ArrayList<MessageDetails>> {
            override fun onResponse(call: Call<ArrayList<MessageDetails>>?, response: Response<ArrayList<MessageDetails>>?) {
                // Once the fragment is detached, context is null; returning here avoids touching
                // views or the activity, and msgAPICount and the controls stay as they were.
                if (context == null) return

                // A response of any status ends the retry chain.
                msgAPICount = 0

                rlSpinner.visibility = View.GONE

                swipeRefresh.isRefreshing = false

                // This replaces the list reference rather than merging into it, so a refresh shows
                // only the latest server result; an error status keeps the list and shows an error.
                if (response!!.body() == null)
                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.getResources().getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
                mItemList = response.body() ?: mItemList

                if (role.equals("user")) {
                    (context as MainActivity).enableControls()
                } else if (role.equals("consultant")) {
                    (context as ConsultantActivity).enableControls()
                }

                if (layoutManager != null) {
                    layoutManager.setScrollEnabled(true)
                }

                loadRecyclerView()

            }

            override fun onFailure(call: Call<ArrayList<MessageDetails>>?, t: Throwable?) {
                if (context == null) return
                // Trace: the first failure makes the count 1 and retries, then 2 and 3 also retry;
                // the fourth failure makes it 4, which is over 3, so one load sends at most four
                // requests before giving up.
                msgAPICount += 1

                if (msgAPICount > 3) {
                    msgAPICount = 0

                    if (layoutManager != null) {
                        layoutManager.setScrollEnabled(true)
                    }

                    if (role.equals("user")) {
                        (context as MainActivity).enableControls()
                    } else if (role.equals("consultant")) {
                        (context as ConsultantActivity).enableControls()
                    }

                    rlSpinner.visibility = View.GONE

                    swipeRefresh.isRefreshing = false

                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.getResources().getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
                } else {

                    // A retry re-enters callMessageAPI, which disables the controls again before
                    // sending the next request.
                    if (CommonDetails.checkNetwork(context!!))
                        callMessageAPI()
                    else {
                        // Ends the chain the same way as giving up, but shows the no-internet
                        // message instead of the server message.
                        msgAPICount = 0
                        layoutManager.setScrollEnabled(true)
                        if (role.equals("user")) {
                            (context as MainActivity).enableControls()
                        } else if (role.equals("consultant")) {
                            (context as ConsultantActivity).enableControls()
                        }
                        rlSpinner.visibility = View.GONE
                        swipeRefresh.isRefreshing = false
                        Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.getResources().getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                    }

                }
            }

        })
    }

}
