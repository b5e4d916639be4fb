/*
 * Shows one received message with a reply form, marks it read on the server, and posts a reply.
 * newInstance packs the message parcel, its list position and a role into arguments, and onCreate
 * unpacks them. onCreateView fills in the header, sender, HTML body and reformatted date, reads a
 * per-position boolean from shared preferences and fires the read-status call. The reply button
 * reveals the compose area; the send icon stores true under the list position's key, echoes the
 * reply into the page and calls replyMessageAPI. The back button and a successful send both return
 * to MessageMainFragment, picking the host activity by role.
 */
package com.pelvenix.bee.fragments

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.customview.UlTagHandler
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.ExpandableParcel
import com.pelvenix.bee.model.PreferenceData

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import android.support.v4.app.Fragment

class MessageReplyFragment : Fragment() {
    /**
     * Message shown by this screen; null when the arguments carried no "data" entry, in which case
     * the header, body and date keep their layout defaults and message_id stays empty.
     */
    var mResult: ExpandableParcel? = null
    /**
     * Index of the message in the list it was opened from; also the key, as a decimal string, of
     * its boolean in shared preferences.
     */
    var listPos = 0
    private lateinit var txtHeadMsg: TextView
    private lateinit var txtFrom: TextView
    private lateinit var txtDate: TextView
    private lateinit var txtBodyMsg: TextView
    private lateinit var txtRTo: TextView
    private lateinit var txtRDate: TextView
    private lateinit var txtReplyHd: TextView
    private lateinit var edtMessage: EditText
    private lateinit var imgSend: ImageView
    private lateinit var rlBottom: RelativeLayout
    private lateinit var rlReplyMsg: RelativeLayout
    private lateinit var rlReplyBtn: RelativeLayout
    private lateinit var txtRSubj: TextView
    private lateinit var etSubject: TextView
    private lateinit var rlSpinner: RelativeLayout
    private lateinit var rlHeading: RelativeLayout
    private lateinit var rlBack: RelativeLayout
    /**
     * Value read for listPos during onCreateView; stays false when listPos is not below
     * "Status_size".
     */
    var status = false
    /**
     * Holds the current loop index as text while onCreateView scans stored statuses; it is
     * assigned only when that loop runs at least once.
     */
    lateinit var keyVal: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Keys read here must match those written by newInstance.
            mResult = arguments!!.getParcelable("data")
            listPos = arguments!!.getInt("listpos")
            // role keeps its empty default when the key is absent, and then neither branch of the
            // back or after-send navigation matches.
            if (arguments!!.containsKey("role")) {
                role = arguments!!.getString("role")
            }
        }
    }

    companion object {
        /**
         * Passing values through arguments lets the fragment read them again in onCreate when it
         * is recreated.
         */
        fun newInstance(mList: ExpandableParcel, listPos: Int,role: String): MessageReplyFragment {
            val args = Bundle()
            args.putParcelable("data", mList)
            args.putInt("listpos", listPos)
            args.putString("role", role)
            val fragment = MessageReplyFragment()
            fragment.arguments = args
            return fragment
        }
    }

    var message_id: String = ""
    var pref_message_id: String = ""
    /**
     * Compared against "user" and "consultant" to decide whether context is cast to MainActivity
     * or ConsultantActivity.
     */
    private var role: String = ""
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = View.inflate(context, R.layout.replyemail, null)
        val txtMsgHd = v.findViewById<TextView>(R.id.txtMsgHd)
        txtHeadMsg = v.findViewById(R.id.txtHeadMsg)
        txtFrom = v.findViewById(R.id.txtFrom)
        txtDate = v.findViewById(R.id.txtDate)
        txtBodyMsg = v.findViewById(R.id.txtBodyMsg)
        txtRTo = v.findViewById(R.id.txtRTo)
        txtRDate = v.findViewById(R.id.txtRDate)
        txtReplyHd = v.findViewById(R.id.txtReplyHd)
        edtMessage = v.findViewById(R.id.edtMessage)
        imgSend = v.findViewById(R.id.imgSend)
        rlBottom = v.findViewById(R.id.rlBottom)
        rlReplyMsg = v.findViewById(R.id.rlReplyMsg)
        rlReplyBtn = v.findViewById(R.id.rlReplyBtn)
        txtRSubj = v.findViewById(R.id.txtRSubj)
        etSubject = v.findViewById(R.id.etSubject)
        rlSpinner = v.findViewById(R.id.rlSpinner)
        rlHeading = v.findViewById(R.id.rlHeading)
        rlBack = v.findViewById(R.id.rlBack)
        val txtFromHd = v.findViewById<TextView>(R.id.txtFromHd)
        val txtDateHd = v.findViewById<TextView>(R.id.txtDateHd)
        val txtReplyTxt = v.findViewById<TextView>(R.id.txtReplyTxt)
        val txtToRHd = v.findViewById<TextView>(R.id.txtToRHd)
        val txtDateRHd = v.findViewById<TextView>(R.id.txtDateRHd)
        val txtSubjHd = v.findViewById<TextView>(R.id.txtSubjHd)
        val txtSubjHead = v.findViewById<TextView>(R.id.txtSubjHead)
        val scrollUI = v.findViewById<ScrollView>(R.id.scrollUI)
        // Both fonts are loaded from assets again on every view creation.
        val lato_bold = Typeface.createFromAsset(context!!.assets, "Lato-Bold.ttf")
        val lato_regular = Typeface.createFromAsset(context!!.assets, "Lato-Regular.ttf")

        txtMsgHd.typeface = lato_bold
        txtHeadMsg.typeface = lato_regular
        txtFrom.typeface = lato_regular
        txtDate.typeface = lato_regular
        txtBodyMsg.typeface = lato_regular
        txtRTo.typeface = lato_regular
        txtRDate.typeface = lato_regular
        txtReplyHd.typeface = lato_regular
        edtMessage.typeface = lato_regular
        txtRSubj.typeface = lato_regular
        etSubject.typeface = lato_regular
        txtFromHd.typeface = lato_regular
        txtDateHd.typeface = lato_regular
        txtReplyTxt.typeface = lato_regular
        txtToRHd.typeface = lato_regular
        txtDateRHd.typeface = lato_regular
        txtSubjHd.typeface = lato_regular
        txtSubjHead.typeface = lato_regular

        // Both reply areas start hidden: the compose bar appears only after the reply button is
        // tapped, and the sent-reply block only after send.
        rlReplyMsg.visibility = View.GONE
        rlBottom.visibility = View.GONE
        if (mResult!=null) {
            message_id = mResult!!.message_id
            txtHeadMsg.text = mResult!!.process
            txtFrom.text = mResult!!.fromName
            txtRTo.text = mResult!!.fromName
            // From Android N the flag-taking overload is used with compact mode; older versions
            // use the overload with no image getter and a custom tag handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txtBodyMsg.text = Html.fromHtml(mResult!!.message, Html.FROM_HTML_MODE_COMPACT)
            } else {
                txtBodyMsg.text = Html.fromHtml(mResult!!.message, null, UlTagHandler())
            }
            // Server dates arrive as year-month-day with a 12-hour clock and AM/PM marker and are
            // shown as day-month-year in the same time form; Locale.US keeps the AM/PM text
            // parseable whatever the device locale. A string not in this pattern makes parse throw
            // ParseException.
            val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US)
            val dateObj = sdf.parse(mResult!!.date)
            val newFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)
            val newDate: String = newFormat.format(dateObj)
            txtDate.text = newDate
        }
        val sharedPreferences = context!!.getSharedPreferences(CommonDetails.PREF_NAME, Context.MODE_PRIVATE)
        // Stored statuses live under keys "0" up to Status_size minus one. With Status_size 5 and
        // listPos 2, the loop visits keys 0 to 4 and copies key "2" into status; with listPos 7,
        // status stays false.
        val statusSize = sharedPreferences.getInt("Status_size",0)
        var i=0
        if(statusSize>=0) {
            while(i<statusSize) {
                val preferenceData = PreferenceData()
                keyVal = i.toString()
                preferenceData.message_id = sharedPreferences.getString("message_id ","")
                preferenceData.status = sharedPreferences.getBoolean(i.toString(),false)
                if (listPos==keyVal.toInt())
                status = preferenceData.status
                if(i==statusSize) {
                  break
                }
                i++
            }
        }
        rlReplyBtn.visibility= View.VISIBLE

        // The read-status call goes out each time the view is created while a network is
        // available; without one only a short Snackbar appears and no read-status request is made.
        if (CommonDetails.checkNetwork(context!!)) {
            callReadStatusAPI()
        } else
        {
            Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet),Snackbar.LENGTH_SHORT).show()
        }
        // Each tap reopens the compose bar, sets the subject to "Re: " plus the message's process
        // text, and clears any draft.
        rlReplyBtn.setOnClickListener {
            rlBottom.visibility = View.VISIBLE
            // post defers the scroll until after the layout pass that makes rlBottom visible, so
            // the scroll reaches the newly shown bottom.
            scrollUI.post { scrollUI.fullScroll(ScrollView.FOCUS_DOWN) }

            if (mResult!=null)
            etSubject.text = "Re: " + mResult!!.process
            edtMessage.text.clear()
        }
        imgSend.setOnClickListener {
            // The page switches to the sent-reply view and hides the reply button before the
            // request is made, so it stays that way even if the request fails.
            rlBottom.visibility = View.GONE
            rlReplyMsg.visibility = View.VISIBLE
            rlReplyBtn.visibility = View.GONE
            val inputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard using the tapped view's window token.
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)

            val sharedPreferences = context!!.getSharedPreferences(CommonDetails.PREF_NAME, Context.MODE_PRIVATE)
            // Status_size is read again here instead of reusing the value from view creation.
            val statusSize = sharedPreferences.getInt("Status_size",0)
            val editor : SharedPreferences.Editor = sharedPreferences.edit()
            if(statusSize>=0) {

                // The range includes statusSize, but only indexes below it are written: with
                // Status_size 5 and listPos 2, key "2" becomes true; with Status_size 0 or listPos
                // out of range, nothing changes.
                for(i in 0..statusSize)
                {
                    if (i<statusSize && i==listPos)
                    {
                        editor.putBoolean(i.toString(),true)
                    }
                    if(i==statusSize)
                {
                    break
                }
    }

}
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()

            // Send time is the device's current local time, shown in the same day-month-year
            // pattern as the received date.
            val c = Calendar.getInstance().time
            val df = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)
            val formattedDate = df.format(c)
            txtRDate.text = formattedDate
            // The echoed reply shows plain text, while the request sends the HTML form built in
            // replyMessageAPI.
            txtReplyHd.text=edtMessage.text.toString()
            txtRSubj.text=etSubject.text.toString()
            if (CommonDetails.checkNetwork(context!!)) {
                replyMessageAPI()
            } else
            {
                Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet),Snackbar.LENGTH_SHORT).show()
            }
        }
        rlBack.setOnClickListener {
            // Returns to the message list at index 0; for a role other than the two known values
            // nothing happens.
            val fragment = MessageMainFragment.newInstance(0,role)
            if (role == "user") {
                (context as MainActivity).replaceFragment(fragment, "MessageMain")
            } else if (role == "consultant") {
                (context as ConsultantActivity).replaceFragment(fragment, "MessageMain")
            }
        }
        return v
    }

    /**
     * The suppression covers Html.toHtml(Spanned), the overload used below API 24.
     */
    @Suppress("DEPRECATION")
    private fun replyMessageAPI() {
        // The spinner stays up until one of the two callbacks hides it.
        rlSpinner.visibility = View.VISIBLE
        val messageHtml: String
        if (Build.VERSION.SDK_INT < 24) {
            messageHtml = Html.toHtml(edtMessage.text)
        } else {
            // Flag 0 is TO_HTML_PARAGRAPH_LINES_CONSECUTIVE.
            messageHtml = Html.toHtml(edtMessage.text, 0)
        }
        val userid = CommonDetails().getUserId(context!!)
        val MEDIA_TYPE_TEXT = MediaType.parse("text/plain;charset=utf-8")
        val apiInterface = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        // User id, subject and HTML body each go as a separate text/plain UTF-8 part, in the order
        // sendMessage takes them.
        val userIdBody = RequestBody.create(MEDIA_TYPE_TEXT,userid)
        val subjectBody = RequestBody.create(MEDIA_TYPE_TEXT,etSubject.text.toString())
        val messageBody = RequestBody.create(MEDIA_TYPE_TEXT,messageHtml)
        apiInterface.sendMessage(userIdBody,subjectBody,messageBody).enqueue(object:Callback<ResponseBody> {
            // Retrofit calls onResponse for every HTTP reply whatever its status code, so an error
            // status is shown here as a failure.
            override fun onResponse(call: Call<ResponseBody>?, response: retrofit2.Response<ResponseBody>?) {
                rlSpinner.visibility = View.GONE
                // activity is null once the fragment is detached, so the Snackbar and navigation
                // are skipped then; the spinner is still hidden first.
                if (activity == null) return
                if (!response!!.isSuccessful) {
                    Snackbar.make(activity!!.findViewById(android.R.id.content),context!!.resources.getString(R.string.checkserver),Snackbar.LENGTH_SHORT).show()
                    return
                }
                Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.messagesent), Snackbar.LENGTH_LONG).show()
                // Only a successful reply navigates back to the list; the status stored during the
                // send tap stays true either way.
                val fragment = MessageMainFragment.newInstance(0,role)
                if (role == "user") {
                    (context as MainActivity).replaceFragment(fragment, "MessageMain")
                } else if (role == "consultant") {
                    (context as ConsultantActivity).replaceFragment(fragment, "MessageMain")
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                rlSpinner.visibility = View.GONE
                if (activity == null) return
                Snackbar.make(activity!!.findViewById(android.R.id.content),context!!.resources.getString(R.string.checkserver),Snackbar.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Matches one tag: an opening angle bracket, then any mix of double-quoted strings,
     * single-quoted strings and characters other than quotes and angle-close, then a closing
     * bracket.
     */
    private val HTML_TAG_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>"

    /**
     * Because matches() needs the whole input to fit, "<b>" and "<a href='x>y'>" pass, while
     * "<b>text</b>" and "plain" fail.
     */
    fun validate(tag: String): Boolean {
        // The pattern is compiled anew on each call.
        val pattern = Pattern.compile(HTML_TAG_PATTERN)
        val matcher = pattern.matcher(tag)
        return matcher.matches()
    }

    /**
     * Marks message_id as read; when no message was passed in, the empty id is sent as it is.
     */
    private fun callReadStatusAPI() {
        rlSpinner.visibility = View.VISIBLE
        val MEDIA_TYPE_TEXT = MediaType.parse("text/plain;charset=utf-8")
        val apiInterface = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val messageIdBody = RequestBody.create(MEDIA_TYPE_TEXT,message_id)
        apiInterface.setReadStatus(messageIdBody).enqueue(object: Callback<ResponseBody> {
            // Any HTTP reply, success or error status, only hides the spinner and shows nothing.
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                rlSpinner.visibility = View.GONE
            }

            // Reached only when no HTTP reply was obtained at all, and then the server-check
            // Snackbar is shown.
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                rlSpinner.visibility = View.GONE
                if (activity == null) return
                Snackbar.make(activity!!.findViewById(android.R.id.content),context!!.resources.getString(R.string.checkserver),Snackbar.LENGTH_SHORT).show()
            }
        })
    }
}
