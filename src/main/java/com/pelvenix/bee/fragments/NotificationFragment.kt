/*
 * Fetches the current user's notifications, shows them in a RecyclerView, and sends update
 * requests for one notification or for all of them. onCreateView wires the views and starts
 * callNotificationAPI, which retries failed loads and hands the result, held in mAPIResult, to
 * loadRecyclerView; pull-to-refresh reruns the same load. Row taps come back from
 * NotificationAdapter to onItemClick and go to callUpdateSingleNotificationAPI, while the
 * mark-read button goes to callUpdateAllNotificationAPI. Loads start on a layout manager with
 * scrolling off, and the callbacks install a fresh CustomLinearLayout with scrolling back on. Each
 * network callback first returns if the fragment has no context, so views are not touched after it
 * is detached.
 */
package com.pelvenix.bee.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.adapters.NotificationAdapter
import com.pelvenix.bee.customview.CustomLinearLayout
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.interfaces.AdapterItemClickListener
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.ExpandableNotifDetails
import com.pelvenix.bee.model.ExpandableParcelNotification
import com.pelvenix.bee.model.NotificationDetails

import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registered on each NotificationAdapter it builds as the AdapterItemClickListener, so row taps
 * arrive at onItemClick here.
 */
class NotificationFragment : Fragment(), AdapterItemClickListener {

    /**
     * role of the current user ("user" or "consultant")
     */
    private var role: String = ""
    /**
     * These lateinit views are assigned in onCreateView, so any method or callback that reads them
     * must run after the view has been created.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Replaced by a new CustomLinearLayout in every load and update callback and set on
     * recyclerView at the same time; the mark-read handler reads recyclerView.layoutManager rather
     * than this field.
     */
    var layoutManager: CustomLinearLayout? = null
    private lateinit var rlSpinner: RelativeLayout
    private lateinit var rlHeading: RelativeLayout
    private lateinit var txtNoItems: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var btnMarkRead: Button

    /**
     * count of failed attempts, used to limit retries of the notification API
     */
    private var notifAPICount: Int = 0

    /**
     * Reference Fragment Instance
     */
    companion object {
        /**
         * The bundle carries no "role" key, so onCreate leaves role empty and every role check
         * skips the host activity's disableControls and enableControls calls.
         */
        fun newInstance(): NotificationFragment {
            val bundle = Bundle()
            val fragment = NotificationFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * notification data
     */
    private var mList = ArrayList<ExpandableNotifDetails>()
    /**
     * Holds the list from the last load response; it is replaced, never null, and it is the list
     * every NotificationAdapter in this class is built on.
     */
    var mAPIResult = ArrayList<NotificationDetails>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null && arguments!!.containsKey("role")) {
            role = arguments!!.getString("role")
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with no parent, so the root's XML layout params are not resolved against
        // container.
        val rootView = View.inflate(context, R.layout.notification_fragment, null)

        recyclerView = rootView.findViewById(R.id.recyclerView)
        rlSpinner = rootView.findViewById(R.id.rlSpinner)
        rlHeading = rootView.findViewById(R.id.rlHeading)
        txtNoItems = rootView.findViewById(R.id.txtNoItems)

        swipeRefresh = rootView.findViewById(R.id.swipeRefresh)
        btnMarkRead = rootView.findViewById(R.id.btnMarkRead)

        // The list starts with scrolling disabled; it is turned back on only when a later
        // callback, or a refresh with no network, installs or re-enables a layout manager.
        layoutManager = CustomLinearLayout(context!!) // Default linear
        layoutManager!!.setScrollEnabled(false)
        layoutManager!!.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager


        // Loaded from assets on every view creation; createFromAsset throws if the font file is
        // not there.
        val type = Typeface.createFromAsset(context!!.assets, "Lato-Regular.ttf")
        txtNoItems.typeface = type

        btnMarkRead.typeface = type
        // Clearing the transformation method drops any all-caps transform the button style
        // applies, so the label shows as written.
        btnMarkRead.transformationMethod = null
        // Stays hidden until loadRecyclerView finds at least one notification.
        btnMarkRead.visibility = View.GONE

        /**
         * check if network is connected or not
         */
        if (CommonDetails.checkNetwork(context!!)) {
            // The spinner shows only when a request goes out, and the count is reset so this load
            // gets its full set of retries.
            rlSpinner.visibility = View.VISIBLE
            notifAPICount = 0
            callNotificationAPI()
        } else {
            // With no network nothing is requested, so the list stays unloaded and scrolling stays
            // off until a later refresh.
            Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
        }

        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A refresh also turns scrolling off until the next callback arrives, or at once
                // back on when there is no network. The retry count is not reset here.
                layoutManager = CustomLinearLayout(context!!) // Default linear
                layoutManager!!.setScrollEnabled(false)
                layoutManager!!.orientation = LinearLayoutManager.VERTICAL
                recyclerView.layoutManager = layoutManager
                /**
                 * check if network is connected or not
                 */
                if (CommonDetails.checkNetwork(context!!)) {
                    callNotificationAPI()
                } else {
                    layoutManager!!.setScrollEnabled(true)
                    swipeRefresh.isRefreshing = false
                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                }
            }
        })

        btnMarkRead.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The cast holds because every layout manager this class sets on recyclerView is a
                // CustomLinearLayout.
                val layoutManager1: CustomLinearLayout = recyclerView.layoutManager as CustomLinearLayout
                // Positions are captured at tap time and passed through to the success callback,
                // which skips the adapter update when either one is -1.
                val firstVisibleItemPosition = layoutManager1.findFirstVisibleItemPosition()
                val lastVisibleItemPosition = layoutManager1.findLastVisibleItemPosition()
                callUpdateAllNotificationAPI(firstVisibleItemPosition,lastVisibleItemPosition)
            }
        })

        return rootView
    }

    /**
     * Declares the same two method names that the fragment calls on NotificationAdapter after a
     * successful update request.
     */
    interface FeedBackListener {
        /**
         * Call Method when Single API call successfully
         */
        fun onSingleAPISuccess(n_id: String, position: Int)

        /**
         * Call Method when all Notifications API call successfully
         */
        fun onAllAPISuccess(firstVisibleItemPos: Int, lastVisibleItemPos: Int)
    }

    override fun onItemClick(id: String, position: Int, status: String) {
        // Items whose status is "2" send no request; any other status sends the item's id and list
        // position to callUpdateSingleNotificationAPI.
        if (!status.equals("2")) {
            callUpdateSingleNotificationAPI(id, position)
        }
    }

    /**
     * Load  recyclerView using Network Data
     */
    public fun loadRecyclerView() {
        // mAPIResult is non-null by type, so only the size decides: one or more items show the
        // list and the mark-read button, zero shows txtNoItems instead.
        if (mAPIResult != null && mAPIResult.size > 0) {
            txtNoItems.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            btnMarkRead.visibility = View.VISIBLE

            // A new adapter is created on every load, and registering this fragment routes row
            // taps back to onItemClick.
            val notificationAdapter = NotificationAdapter(context!!, mAPIResult)

            notificationAdapter.setSingleNotificationListener(this@NotificationFragment)

            recyclerView.adapter = notificationAdapter

        } else {
            btnMarkRead.visibility = View.GONE
            txtNoItems.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
    }


    /**
     * call Notification API
     */
    private fun callNotificationAPI() {
        // The context is cast to the host activity chosen by role. Controls disabled here are
        // re-enabled on success, after the final failure or when a retry finds no network.
        if (role.equals("user")) {
            (context as MainActivity).disableControls()
        } else if (role.equals("consultant")) {
            (context as ConsultantActivity).disableControls()
        }

        // The user id goes out as a plain-text UTF-8 request body, the same way in all three
        // request methods.
        val userId = CommonDetails().getUserId(context!!)
        val MEDIA_TYPE_TEXT = MediaType.parse("text/plain;charset=utf-8")
        // A new service is created for every call from the Retrofit instance that getBaseUrl
        // returns.
        val apiInterface = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)

        val userIdBody = RequestBody.create(MEDIA_TYPE_TEXT, userId)

        val callNotif = apiInterface.getNotifications(userIdBody)

        // The callbacks run after the request finishes, when the fragment may already be detached,
        // so each one opens with a context check.
        callNotif.enqueue(object : Callback<ArrayList<NotificationDetails>> {
            override fun onResponse(call: Call<ArrayList<NotificationDetails>>?, response: Response<ArrayList<NotificationDetails>>?) {
                if (context == null) return

                // Any response, successful or not, ends the retry cycle; only onFailure counts
                // attempts.
                notifAPICount = 0
                rlSpinner.visibility = View.GONE
                swipeRefresh.isRefreshing = false

                // Retrofit gives a null body for an unsuccessful status, and that becomes an empty
                // list so the empty-state text shows.
                mAPIResult = response!!.body() ?: ArrayList()

                if (role.equals("user")) {
                    (context as MainActivity).enableControls()
                } else if (role.equals("consultant")) {
                    (context as ConsultantActivity).enableControls()
                }
                // mList is rebuilt from scratch on each response.
                mList.clear()

                /**
                 * Setting notification data for expandable listview
                 */
                val mNotifParcelList = ArrayList<ExpandableParcelNotification>()


                if (mAPIResult != null && mAPIResult.size > 0) {

                    for (i in 0 until mAPIResult.size) {
                        val mObject = ExpandableParcelNotification()
                        mObject.date_time = mAPIResult[i].date_time
                        mObject.from_id = mAPIResult[i].from_id
                        mObject.message = mAPIResult[i].message

                        // Each pass adds the row to the one shared mNotifParcelList and then a new
                        // "Head" entry that points at that same list, so three results leave mList
                        // with three entries that all see the same three-item list.
                        mNotifParcelList.add(ExpandableParcelNotification(mObject.date_time, mObject.from_id, mObject.message))
                        mList.add(ExpandableNotifDetails("Head", mNotifParcelList))

                    }

                }

                // Scrolling turned off at the start of the load is turned back on here, before the
                // adapter is set.
                layoutManager = CustomLinearLayout(context!!) // Default linear
                layoutManager!!.setScrollEnabled(true)
                layoutManager!!.orientation = LinearLayoutManager.VERTICAL
                recyclerView.layoutManager = layoutManager

                loadRecyclerView()

            }

            override fun onFailure(call: Call<ArrayList<NotificationDetails>>?, t: Throwable?) {
                if (context == null) return
                // Example: the first call fails (count 1), retries fail at 2 and 3, and the fourth
                // failure makes 4, which is over 3, so the load stops after four attempts in all.
                notifAPICount++
                if (notifAPICount > 3) {
                    // Reset so the next refresh starts a full retry cycle again.
                    notifAPICount = 0

                    layoutManager = CustomLinearLayout(context!!) // Default linear
                    layoutManager!!.setScrollEnabled(true)
                    layoutManager!!.orientation = LinearLayoutManager.VERTICAL
                    recyclerView.layoutManager = layoutManager

                    if (role.equals("user")) {
                        (context as MainActivity).enableControls()
                    } else if (role.equals("consultant")) {
                        (context as ConsultantActivity).enableControls()
                    }
                    rlSpinner.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
                } else {
                    /**
                     * check if network is connected or not
                     */
                    if (CommonDetails.checkNetwork(context!!)) {
                        // The retry goes back through callNotificationAPI, which disables the host
                        // controls again and builds a new call; there is no delay between
                        // attempts.
                        callNotificationAPI()
                    } else {
                        // Here the existing layout manager is re-enabled rather than replaced, and
                        // the count is cleared so the next load starts from zero.
                        notifAPICount = 0
                        layoutManager!!.setScrollEnabled(true)
                        if (role.equals("user")) {
                            (context as MainActivity).enableControls()
                        } else if (role.equals("consultant")) {
                            (context as ConsultantActivity).enableControls()
                        }
                        rlSpinner.visibility = View.GONE
                        swipeRefresh.isRefreshing = false
                        Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
        })

    }


    /**
     * call Single Notification Updated API
     */
    private fun callUpdateSingleNotificationAPI(n_id: String, position: Int) {
        // Unlike the list load, this request neither disables the host controls nor retries.
        rlSpinner.visibility = View.VISIBLE

        val userId = CommonDetails().getUserId(context!!)
        val MEDIA_TYPE_TEXT = MediaType.parse("text/plain;charset=utf-8")
        val apiInterface = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)

        val userIdBody = RequestBody.create(MEDIA_TYPE_TEXT, userId)
        // The notification id is sent as a second plain-text part next to the user id.
        val nIdBody = RequestBody.create(MEDIA_TYPE_TEXT, n_id)

        val callUpdatedNotification = apiInterface.updateSingleNotification(userIdBody, nIdBody)
        callUpdatedNotification.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                if (context == null) return
                rlSpinner.visibility = View.GONE
                layoutManager = CustomLinearLayout(context!!) // Default linear
                layoutManager!!.setScrollEnabled(true)
                layoutManager!!.orientation = LinearLayoutManager.VERTICAL
                recyclerView.layoutManager = layoutManager
                // A non-success status only shows the server message; the row is left as it was.
                if (!response!!.isSuccessful) {
                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
                    return
                }

                // This adapter is new and built over the same mAPIResult list; it is not set on
                // recyclerView.
                NotificationAdapter(context!!, mAPIResult).onSingleAPISuccess(n_id, position)

                // Setting a new layout manager above detaches the current rows until the next
                // layout pass, so the row lookup is posted instead of run at once.
                recyclerView.postDelayed(object : Runnable {
                    override fun run() {
                        if (mAPIResult != null && mAPIResult.size > 0) {
                            // getChildAt counts the views currently attached, from the first one
                            // laid out; when no child exists at that index, nothing is changed.
                            val childView = recyclerView.layoutManager.getChildAt(position)
                            if (childView != null) {
                                val mView = childView.findViewById<LinearLayout>(R.id.linearBg)
                                // Only the background of the row's linearBg view is set to white;
                                // no list data is changed here.
                                mView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
                            }
                        }
                    }
                }, 30)

            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                if (context == null) return
                layoutManager = CustomLinearLayout(context!!) // Default linear
                layoutManager!!.setScrollEnabled(true)
                layoutManager!!.orientation = LinearLayoutManager.VERTICAL
                recyclerView.layoutManager = layoutManager

                rlSpinner.visibility = View.GONE
                Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
            }
        })

    }

    /**
     * call All Notification Updated API
     */
    private fun callUpdateAllNotificationAPI(firstVisiblePosition: Int, lastVisiblePosition: Int) {
        rlSpinner.visibility = View.VISIBLE
        // The button stays off until a callback arrives, so a second tap cannot send another
        // request while this one runs.
        btnMarkRead.isEnabled = false
        btnMarkRead.isClickable = false

        val userId = CommonDetails().getUserId(context!!)
        val MEDIA_TYPE_TEXT = MediaType.parse("text/plain;charset=utf-8")
        val apiInterface = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)

        val userIdBody = RequestBody.create(MEDIA_TYPE_TEXT, userId)

        val callUpdatedNotification = apiInterface.updateAllNotification(userIdBody)
        callUpdatedNotification.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                if (context == null) return
                rlSpinner.visibility = View.GONE
                // The button is re-enabled before the success check, so it also comes back after
                // an unsuccessful status.
                btnMarkRead.isEnabled = true
                btnMarkRead.isClickable = true

                layoutManager = CustomLinearLayout(context!!) // Default linear
                layoutManager!!.setScrollEnabled(true)
                layoutManager!!.orientation = LinearLayoutManager.VERTICAL
                recyclerView.layoutManager = layoutManager
                if (!response!!.isSuccessful) {
                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
                    return
                }

                // With -1 for either position, the request still succeeds but no adapter update is
                // made.
                if (firstVisiblePosition != -1 && lastVisiblePosition != -1) {
                    NotificationAdapter(context!!, mAPIResult).onAllAPISuccess(firstVisiblePosition, lastVisiblePosition)
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                if (context == null) return
                // The button is re-enabled on failure too, so the user can try again without
                // reopening the screen.
                btnMarkRead.isEnabled = true
                btnMarkRead.isClickable = true

                layoutManager = CustomLinearLayout(context!!) // Default linear
                layoutManager!!.setScrollEnabled(true)
                layoutManager!!.orientation = LinearLayoutManager.VERTICAL
                recyclerView.layoutManager = layoutManager

                rlSpinner.visibility = View.GONE
                Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
            }
        })

    }

}
