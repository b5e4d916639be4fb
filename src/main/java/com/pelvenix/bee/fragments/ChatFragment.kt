/*
 * Shows a one-to-one chat with the person passed to newInstance: it loads history from a chat
 * server, sends messages and polls for new ones. When the view is created it fills the header from
 * the parcel and calls callListMessageAPI for the latest ten messages. That response builds the
 * adapter and starts callChatListInBgAPI, whose callbacks send message 0 to mHandler; the handler
 * reschedules runnable five seconds later, and runnable calls the background API again. Scrolling
 * to the very top calls callLoadMessageAPI to put older messages above the others, and the send
 * button calls callSendMessageAPI. All callbacks share chatList, the two message-id cursors and
 * the viewDestroyed flag, which onDestroy sets so that late responses are dropped.
 */
package com.pelvenix.bee.fragments

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.annotation.RequiresApi
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.adapters.ChatAdapter
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.ChatDetails
import com.pelvenix.bee.model.ChatListMessageAPIResult
import com.pelvenix.bee.model.ChatUsersParcel
import com.pelvenix.bee.model.CommonAPIDetails
import com.pelvenix.bee.model.CommonDetails

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlin.jvm.JvmStatic

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The host activity must be MainActivity when role is "user" and ConsultantActivity when role is
 * "consultant", because the spinners cast context to that class to disable and enable its
 * controls. Any other role skips those calls.
 */
class ChatFragment : Fragment() {

    private lateinit var iv_profile: CircleImageView
    private lateinit var tv_chatname: TextView
    private lateinit var rv_chat: RecyclerView
    private lateinit var edt_chat: EditText
    private lateinit var iv_send: ImageView
    private lateinit var iv_online_status: ImageView
    /**
     * Set only in onDestroy. Each API callback checks it first and returns without touching views,
     * so a response that arrives after destruction does nothing.
     */
    private var viewDestroyed: Boolean = false
    /**
     * Created in onCreateView. Its only handled message, what 0, posts runnable with a five-second
     * delay, so each sendEmptyMessage(0) schedules exactly one future poll.
     */
    private lateinit var mHandler: Handler
    /**
     * Once true, runnable does nothing when it fires, which ends the polling loop even if a post
     * is already queued.
     */
    private var stopRun: Boolean = false
    /**
     * Backing list shared with ChatAdapter. Initial and background loads append at the end, sends
     * append a local copy, and older-page loads insert at index 0. After each change the adapter
     * is notified; it is rebuilt only in loadRecyclerView.
     */
    private var chatList: ArrayList<ChatDetails> = ArrayList()
    /**
     * Filled from the "chatuser" argument in onCreate. Its id is the refId sent with every chat
     * API call.
     */
    var chatUserObj: ChatUsersParcel = ChatUsersParcel()
    private lateinit var adapter: ChatAdapter
    /**
     * Cursor for background polling: the id of the newest incoming message seen, meaning one whose
     * to_id is this user. It is sent to getChatsBg, stays empty until an incoming message arrives,
     * and the user's own messages never move it.
     */
    private var lastMsgId: String = ""
    /**
     * Cursor for older pages. It is set to the first item of the initial list, then to the last
     * item of each older-page response, and is sent to loadChatList as the starting point.
     */
    private var firstMsgId: String = ""
    private lateinit var tv_filename: TextView
    private lateinit var rlHead: RelativeLayout
    /**
     * Consecutive failures of the initial list call; any response resets it to zero.
     */
    private var chatListAPICount: Int = 0
    private lateinit var tv_nothing: TextView
    private lateinit var rlSendSpinner: RelativeLayout
    private lateinit var rlSpinner: RelativeLayout
    /**
     * "user" or "consultant" decides which activity class context is cast to. Any other value
     * skips enabling and disabling controls.
     */
    private var role: String = ""
    private lateinit var rlTopSpinner: RelativeLayout
    /**
     * Consecutive failures of the older-page call; any response resets it to zero.
     */
    private var loadAPICount: Int = 0

    companion object {
        @JvmStatic
        fun newInstance(parcelObj: ChatUsersParcel, role: String): ChatFragment {
            val fragment = ChatFragment()
            val args = Bundle()
            args.putParcelable("chatuser", parcelObj)
            args.putString("role", role)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatUserObj = arguments!!.getParcelable("chatuser")
        role = arguments!!.getString("role")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat, container, false)
        // The handler is built in onCreateView with a callback, so runnable only ever runs through
        // the postDelayed call inside it.
        mHandler = Handler(object : Handler.Callback {
            override fun handleMessage(msg: Message?): Boolean {
                when (msg!!.what) {
                    0 -> mHandler.postDelayed(runnable, 5000)
                }
                return true
            }
        })
        iv_profile = view.findViewById(R.id.iv_profile)
        tv_chatname = view.findViewById(R.id.tv_chatname)
        rv_chat = view.findViewById(R.id.rv_chat)
        edt_chat = view.findViewById(R.id.edt_chat)
        iv_send = view.findViewById(R.id.iv_send)
        iv_online_status = view.findViewById(R.id.iv_online_status)
        tv_filename = view.findViewById(R.id.tv_filename)
        rlHead = view.findViewById(R.id.rlHead)
        tv_nothing = view.findViewById(R.id.tv_nothing)
        rlSendSpinner = view.findViewById(R.id.rlSendSpinner)
        rlSpinner = view.findViewById(R.id.rlSpinner)
        rlTopSpinner = view.findViewById(R.id.rlTopSpinner)
        // The font is loaded from assets once and shared by the four text views below.
        val typeface = Typeface.createFromAsset(context!!.assets, "Lato-Regular.ttf")
        tv_chatname.typeface = typeface
        edt_chat.typeface = typeface
        tv_filename.typeface = typeface
        tv_nothing.typeface = typeface
        if (chatUserObj != null) {
            // The name is fname and lname joined by one space, and only when both are non-empty.
            // For example, fname "A" with lname "B" gives "A B", and an empty fname with lname "B"
            // gives just "B".
            var name: String = ""
            if (chatUserObj.fname != null && chatUserObj.fname.length != 0) {
                name = chatUserObj.fname
            }
            if (chatUserObj.lname != null && chatUserObj.lname.length != 0) {
                name += if (name.length != 0) " " + chatUserObj.lname else chatUserObj.lname
            }
            tv_chatname.text = name
            if (chatUserObj.image != null) {
                // The image path is relative; it is appended to the apiurl string resource to form
                // the full address Glide loads.
                Glide.with(context!!).load(context!!.resources.getString(R.string.apiurl) + chatUserObj.image)
                        .fitCenter()
                        .into(iv_profile)
            }
            if (chatUserObj.status != null) {
                // Only the exact string "online" shows green. Any other non-null status shows
                // grey, and a null status leaves the background as it is.
                if (chatUserObj.status == "online")
                    iv_online_status.background = ContextCompat.getDrawable(context!!, R.drawable.online_green)
                else
                    iv_online_status.background = ContextCompat.getDrawable(context!!, R.drawable.offline_grey)
            }
            if (chatUserObj.file_code != null) {
                tv_filename.text = chatUserObj.file_code
            }
            // The counter is reset before the first attempt so the retry budget in
            // callListMessageAPI starts from zero.
            chatListAPICount = 0
            if (CommonDetails.checkNetwork(context!!)) {
                callListMessageAPI(chatUserObj.id)
            } else {
                // Without network no list call is made, and so no polling starts either, because
                // only the list callbacks start it.
                val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT)
                snackbar.show()
            }
        }
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rv_chat.layoutManager = layoutManager
        rv_chat.setHasFixedSize(true)
        rv_chat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A negative dy means the user dragged toward older messages. Loading starts only
                // when item 0 is visible with its top edge exactly at the top of the list, and
                // each further upward scroll event there can start another request.
                if (dy < 0) {
                    if (layoutManager != null) {
                        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                        val firstVisibleView = layoutManager.findViewByPosition(firstVisibleItemPosition)
                        if (firstVisibleView.top == 0 && firstVisibleItemPosition == 0) {
                            if (CommonDetails.checkNetwork(context!!)) {
                                if (chatUserObj != null) {
                                    callLoadMessageAPI(chatUserObj.id)
                                }
                            } else {
                                val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT)
                                snackbar.show()
                            }
                        }
                    }
                } else {
                    // Any scroll event with dy zero or positive hides the no-older-messages notice
                    // that callLoadMessageAPI shows.
                    tv_nothing.visibility = View.GONE
                }
            }
        })
        iv_send.setOnClickListener(object : View.OnClickListener {
            @RequiresApi(Build.VERSION_CODES.N)
            override fun onClick(v: View?) {
                val message = edt_chat.text.toString()
                // Whitespace-only input is ignored, and the keyboard is hidden before the network
                // check. The send path reads the field again itself instead of using message.
                if (message.trim().length != 0) {
                    val imm = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v!!.windowToken, 0)
                    if (CommonDetails.checkNetwork(context!!)) {
                        callSendMessageAPI(chatUserObj.id)
                    } else {
                        val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT)
                        snackbar.show()
                    }

                }
            }
        })
        return view
    }

    /**
     * Builds a fresh adapter over the shared chatList and scrolls to the newest message. Only the
     * initial list response calls it; the isInitialized checks elsewhere cover callbacks that
     * arrive before it runs.
     */
    fun loadRecyclerView() {
        adapter = ChatAdapter(context!!, chatList)
        rv_chat.adapter = adapter
        if (chatList.size > 0)
            // The size check keeps itemCount - 1 from being -1.
            rv_chat.smoothScrollToPosition(adapter.itemCount - 1)
    }

    /**
     * Fetches the latest ten messages for refId, with at most four attempts in total. Whether it
     * succeeds or gives up with network available, it ends by starting background polling.
     */
    private fun callListMessageAPI(refId: String) {
        rlSpinner.visibility = View.VISIBLE
        // The host activity's controls stay disabled until a response or the final failure enables
        // them again.
        if (role == "user") {
            (context as MainActivity).disableControls()
        } else if (role == "consultant") {
            (context as ConsultantActivity).disableControls()
        }
        val commonDetails = CommonDetails()
        val storedId = commonDetails.getUserId(context!!)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val service = BaseAPIUrl().getChatBaseUrl().create(APIInterface::class.java)
        val userBody = RequestBody.create(mediaType, storedId)
        val refIdBody = RequestBody.create(mediaType, refId)
        // Page size for the first load; older pages use 4.
        val loadCountBody = RequestBody.create(mediaType, "10")
        val call = service.getChatList(userBody, refIdBody, loadCountBody)
        call.enqueue(object : Callback<ChatListMessageAPIResult> {
            override fun onResponse(call: Call<ChatListMessageAPIResult>?, response: Response<ChatListMessageAPIResult>?) {
                // A response dropped here after destruction also means polling is never started.
                if (viewDestroyed) return
                rlSpinner.visibility = View.GONE
                if (role == "user") {
                    (context as MainActivity).enableControls()
                } else if (role == "consultant") {
                    (context as ConsultantActivity).enableControls()
                }
                // Any response, even one with an empty body, restores the full retry budget.
                chatListAPICount = 0
                val chatListMessageAPIResult = response!!.body()
                if (chatListMessageAPIResult != null) {
                    val resultData = chatListMessageAPIResult.data
                    if (resultData != null && resultData.size > 0) {
                        // The counter marks the first element, whose id becomes firstMsgId, the
                        // anchor for loading older messages.
                        var counter: Int = 0;
                        for (chatMesg in resultData) {
                            if (counter == 0) {
                                firstMsgId = chatMesg.id
                            }
                            counter++
                            val chatDetails: ChatDetails = ChatDetails()
                            try {
                                // Server times arrive as "yyyy-MM-dd hh:mm:ss a" and are compared
                                // as yyyy-MM-dd strings with the device's current day. A message
                                // from today at 03:05 PM shows "Today 03:05 PM"; one from an
                                // earlier day shows dd/MM/yyyy followed by 03:05 PM. If parsing
                                // fails, the exception is printed and date_time is left unset.
                                val fromUser = SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US)
                                val chatDate = fromUser.parse(chatMesg.date_time)
                                val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                val strDate = dateFormat.format(chatDate)
                                val strCurrentDate = dateFormat.format(Calendar.getInstance().time)
                                if (strDate.compareTo(strCurrentDate) == 0) {
                                    val time = SimpleDateFormat("hh:mm a", Locale.US).format(chatDate)
                                    chatDetails.date_time = "Today " + time
                                } else {
                                    val time = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(chatDate)
                                    chatDetails.date_time = time
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            chatDetails.message = chatMesg.msg
                            // Direction comes from comparing ids with the stored user id. A
                            // message addressed to this user goes on the left and advances
                            // lastMsgId, a message sent by this user goes on the right, and one
                            // matching neither keeps ChatDetails' default type.
                            if (chatMesg.to_id == commonDetails.getUserId(context!!)) {
                                chatDetails.type = "left"
                                lastMsgId = chatMesg.id
                            } else if (chatMesg.from_id == commonDetails.getUserId(context!!)) {
                                chatDetails.type = "right"
                            }
                            chatList.add(chatDetails)
                        }
                    }
                    // Runs even when data is empty, so the adapter exists before polling starts; a
                    // null body skips it.
                    loadRecyclerView()
                }
                // Polling is started here on success and again on the final failure, and only when
                // the chat id is non-empty.
                if (CommonDetails.checkNetwork(context!!)) {
                    if (chatUserObj != null && chatUserObj.id.length != 0) {
                        callChatListInBgAPI(chatUserObj.id)
                    }
                } else {
                    val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT)
                    snackbar.show()
                }
            }

            override fun onFailure(call: Call<ChatListMessageAPIResult>?, t: Throwable?) {
                if (viewDestroyed) return
                // Failures one to three retry at once, and the fourth gives up: it hides the
                // spinner, enables the controls again and still starts polling. For example, four
                // failures in a row make four requests and show one server-error snackbar. Without
                // network on a retry, only the no-internet snackbar is shown and no further
                // attempt is made.
                chatListAPICount++
                if (chatListAPICount > 3) {
                    rlSpinner.visibility = View.GONE
                    if (role == "user") {
                        (context as MainActivity).enableControls()
                    } else if (role == "consultant") {
                        (context as ConsultantActivity).enableControls()
                    }
                    val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT)
                    snackbar.show()
                    if (CommonDetails.checkNetwork(context!!)) {
                        if (chatUserObj != null && chatUserObj.id.length != 0) {
                            callChatListInBgAPI(chatUserObj.id)
                        }
                    } else {
                        val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT)
                        snackbar.show()
                    }
                } else {
                    if (CommonDetails.checkNetwork(context!!)) {
                        callListMessageAPI(refId)
                    } else {
                        val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT)
                        snackbar.show()
                    }
                }
            }
        })
    }

    /**
     * Posts the trimmed text of the input field as a message to refId. The send button neither
     * enables nor clicks until the request ends, so the same text cannot be sent twice while a
     * request is pending.
     */
    private fun callSendMessageAPI(refId: String) {
        rlSendSpinner.visibility = View.VISIBLE
        if (role == "user") {
            (context as MainActivity).disableControls()
        } else if (role == "consultant") {
            (context as ConsultantActivity).disableControls()
        }
        iv_send.isEnabled = false
        iv_send.isClickable = false
        val commonDetails = CommonDetails()
        val storedId = commonDetails.getUserId(context!!)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val service = BaseAPIUrl().getChatBaseUrl().create(APIInterface::class.java)
        val userBody = RequestBody.create(mediaType, storedId)
        val refIdBody = RequestBody.create(mediaType, refId)
        // Trimmed at request time. What the list shows later is the field's text when the response
        // arrives.
        val msgBody = RequestBody.create(mediaType, edt_chat.text.toString().trim())
        val call = service.sendChatMessage(userBody, refIdBody, msgBody)
        call.enqueue(object : Callback<CommonAPIDetails> {
            override fun onResponse(call: Call<CommonAPIDetails>?, response: Response<CommonAPIDetails>?) {
                if (viewDestroyed) return
                rlSendSpinner.visibility = View.GONE
                if (role == "user") {
                    (context as MainActivity).enableControls()
                } else if (role == "consultant") {
                    (context as ConsultantActivity).enableControls()
                }
                iv_send.isEnabled = true
                iv_send.isClickable = true
                val commonAPIDetails = response!!.body()
                // A null body or any status_code other than "200" counts as a refusal: a
                // server-error snackbar appears and the early return keeps the text in the field.
                if (commonAPIDetails == null || commonAPIDetails.status_code != "200") {
                    val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT)
                    snackbar.show()
                    return
                }
                // The sent message is added locally instead of being fetched again. lastMsgId does
                // not move, because polling follows only incoming messages.
                val chatDetails: ChatDetails = ChatDetails()
                try {
                    // The timestamp is the device's current time, always labelled "Today".
                    val currentTime = SimpleDateFormat("hh:mm a", Locale.US).format(Calendar.getInstance().getTime())
                    chatDetails.date_time = "Today " + currentTime
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                chatDetails.message = edt_chat.text.toString()
                chatDetails.type = "right"
                chatList.add(chatDetails)
                // The adapter may not exist yet if the initial list has not answered. chatList
                // still holds the message, and loadRecyclerView shows it later.
                if (this@ChatFragment::adapter.isInitialized) {
                    adapter.notifyDataSetChanged()
                    rv_chat.smoothScrollToPosition(adapter.itemCount - 1)
                }
                // Clearing happens only on an accepted send. After a failure or a refusal the text
                // stays so it can be sent again.
                edt_chat.text.clear()
            }

            // A transport failure only restores the button and controls. There is no retry, and
            // the text stays in the field.
            override fun onFailure(call: Call<CommonAPIDetails>?, t: Throwable?) {
                if (viewDestroyed) return
                rlSendSpinner.visibility = View.GONE
                if (role == "user") {
                    (context as MainActivity).enableControls()
                } else if (role == "consultant") {
                    (context as ConsultantActivity).enableControls()
                }
                iv_send.isEnabled = true
                iv_send.isClickable = true
                val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT)
                snackbar.show()
            }
        })
    }

    /**
     * One poll step. With network and a non-empty id it calls the background API, whose callbacks
     * schedule the next step. With no network it schedules the next check itself. With network but
     * an empty id nothing reschedules, so polling ends.
     */
    private var runnable: Runnable = object : Runnable {
        override fun run() {
            if (!stopRun) {
                if (CommonDetails.checkNetwork(context!!) && chatUserObj != null && chatUserObj.id.length != 0) {
                    callChatListInBgAPI(chatUserObj.id)
                } else if (!CommonDetails.checkNetwork(context!!)) {
                    mHandler.sendEmptyMessage(0)
                }
            }
        }
    }

    /**
     * Asks the server for messages after lastMsgId and appends them. While the view is alive,
     * every response or failure first sends message 0, so the next poll comes five seconds after
     * this one completes rather than on a fixed clock.
     */
    private fun callChatListInBgAPI(refId: String) {
        val commonDetails = CommonDetails()
        val storedId = commonDetails.getUserId(context!!)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val service = BaseAPIUrl().getChatBaseUrl().create(APIInterface::class.java)
        val userBody = RequestBody.create(mediaType, storedId)
        val refIdBody = RequestBody.create(mediaType, refId)
        // An empty lastMsgId is sent as it is until an incoming message has been seen.
        val lastMsgIdBody = RequestBody.create(mediaType, lastMsgId)
        val call = service.getChatsBg(userBody, refIdBody, lastMsgIdBody)
        call.enqueue(object : Callback<ChatListMessageAPIResult> {
            override fun onResponse(call: Call<ChatListMessageAPIResult>?, response: Response<ChatListMessageAPIResult>?) {
                if (!viewDestroyed) {
                    mHandler.sendEmptyMessage(0)
                    val chatListMessageAPIResult = response!!.body()
                    if (chatListMessageAPIResult != null) {
                        val resultData = chatListMessageAPIResult.data
                        if (resultData != null && resultData.size > 0) {
                            for (chatMesg in resultData) {
                                val chatDetails: ChatDetails = ChatDetails()
                                // Times here are not reformatted the way the full loads are. Only
                                // lower-case am and pm become upper-case, so the raw server date
                                // stays in the text.
                                chatDetails.date_time = chatMesg.date_time.replace("am", "AM").replace("pm", "PM")
                                chatDetails.message = chatMesg.msg
                                if (chatMesg.to_id == commonDetails.getUserId(context!!)) {
                                    chatDetails.type = "left"
                                    // The cursor advances with each incoming message, so the next
                                    // poll starts after the last incoming message of this batch.
                                    lastMsgId = chatMesg.id
                                } else if (chatMesg.from_id == commonDetails.getUserId(context!!)) {
                                    chatDetails.type = "right"
                                }
                                chatList.add(chatDetails)
                            }
                            if (this@ChatFragment::adapter.isInitialized) {
                                adapter.notifyDataSetChanged()
                                rv_chat.smoothScrollToPosition(adapter.itemCount - 1)
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ChatListMessageAPIResult>?, t: Throwable?) {
                if (!viewDestroyed) {
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(0)
                }
            }
        })
    }

    /**
     * Loads up to four messages older than firstMsgId and inserts them at the top. It retries like
     * callListMessageAPI and gives up after the fourth consecutive failure, but it never starts
     * polling.
     */
    private fun callLoadMessageAPI(refId: String) {
        rlTopSpinner.visibility = View.VISIBLE
        if (role == "user") {
            (context as MainActivity).disableControls()
        } else if (role == "consultant") {
            (context as ConsultantActivity).disableControls()
        }
        // The no-older-messages notice from the previous page is hidden while this page loads.
        tv_nothing.visibility = View.GONE
        val insertList = ArrayList<ChatDetails>()
        val commonDetails = CommonDetails()
        val storedId = commonDetails.getUserId(context!!)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val service = BaseAPIUrl().getChatBaseUrl().create(APIInterface::class.java)
        val userBody = RequestBody.create(mediaType, storedId)
        val refIdBody = RequestBody.create(mediaType, refId)
        // Older pages come four at a time.
        val loadCountBody = RequestBody.create(mediaType, "4")
        val firstMsgIdBody = RequestBody.create(mediaType, firstMsgId)
        val call = service.loadChatList(userBody, refIdBody, loadCountBody, firstMsgIdBody)
        call.enqueue(object : Callback<ChatListMessageAPIResult> {
            override fun onResponse(call: Call<ChatListMessageAPIResult>?, response: Response<ChatListMessageAPIResult>?) {
                if (!viewDestroyed) {
                    loadAPICount = 0
                    rlTopSpinner.visibility = View.GONE
                    if (role == "user") {
                        (context as MainActivity).enableControls()
                    } else if (role == "consultant") {
                        (context as ConsultantActivity).enableControls()
                    }
                    val chatListMessageAPIResult = response!!.body()
                    if (chatListMessageAPIResult != null) {
                        val resultData = chatListMessageAPIResult.data
                        if (resultData != null && resultData.size > 0) {
                            for (chatMesg in resultData) {
                                val chatDetails: ChatDetails = ChatDetails()
                                try {
                                    val fromUser = SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US)
                                    val chatDate = fromUser.parse(chatMesg.date_time)
                                    val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                    val strDate = dateFormat.format(chatDate)
                                    val strCurrentDate = dateFormat.format(Calendar.getInstance().time)

                                    if (strDate.compareTo(strCurrentDate) == 0) {
                                        val time = SimpleDateFormat("hh:mm a", Locale.US).format(chatDate)
                                        chatDetails.date_time = "Today " + time
                                    } else {
                                        val time = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(chatDate)
                                        chatDetails.date_time = time
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                chatDetails.message = chatMesg.msg
                                if (chatMesg.to_id == commonDetails.getUserId(context!!)) {
                                    chatDetails.type = "left"
                                } else if (chatMesg.from_id == commonDetails.getUserId(context!!)) {
                                    chatDetails.type = "right"
                                }
                                // Each item is inserted at index 0, so the response order is
                                // reversed on screen. For example, data A, B, C ends up as C, B, A
                                // above the existing messages, and firstMsgId ends as C's id for
                                // the next page.
                                chatList.add(0, chatDetails)
                                insertList.add(0, chatDetails)
                                firstMsgId = chatMesg.id
                            }
                            // Only the new top rows are reported to the adapter, so existing rows
                            // are not rebound.
                            if (this@ChatFragment::adapter.isInitialized) {
                                adapter.notifyItemRangeInserted(0, insertList.size)
                            }
                        } else {
                            // An empty page shows the no-older-messages notice; a null body shows
                            // nothing.
                            tv_nothing.visibility = View.VISIBLE
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ChatListMessageAPIResult>?, t: Throwable?) {
                if (!viewDestroyed) {
                    // Same budget as the initial load: three immediate retries, then a
                    // server-error snackbar on the fourth failure.
                    loadAPICount++
                    if (loadAPICount > 3) {
                        rlTopSpinner.visibility = View.GONE
                        if (role == "user") {
                            (context as MainActivity).enableControls()
                        } else if (role == "consultant") {
                            (context as ConsultantActivity).enableControls()
                        }
                        val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT)
                        snackbar.show()
                    } else {
                        if (CommonDetails.checkNetwork(context!!)) {
                            callLoadMessageAPI(refId)
                        } else {
                            val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT)
                            snackbar.show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Polling stops three ways. viewDestroyed makes callbacks return early, stopRun turns a
     * pending runnable into a no-op, and removeCallbacks drops the queued post.
     */
    override fun onDestroy() {
        viewDestroyed = true
        stopRun = true
        mHandler.removeCallbacks(runnable)
        super.onDestroy()
    }
}
