/*
 * Shows one message passed in through the fragment arguments and offers a form for replying to it.
 * onCreate reads the message, its list position and a role; onCreateView fills in the header and
 * HTML body and wires three click handlers. Sending stores a true flag under the list position in
 * the shared preferences and posts the reply to the server in the background through
 * replyMessageAPI. The back handler uses the role to pick which host activity swaps in the message
 * list.
 */
package com.pelvenix.bee.fragments

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendMessageReplyFragment : Fragment() {
    private lateinit var txtHeadMsg: TextView
    private lateinit var txtFrom: TextView
    private lateinit var txtDate: TextView
    private lateinit var txtBodyMsg: TextView
    private lateinit var txtRTo: TextView
    private lateinit var txtRDate: TextView
    private lateinit var txtReplyHd: TextView
    private lateinit var edtMessage: EditText
    private lateinit var imgSend: ImageView
    private lateinit var rlReplyMsg: RelativeLayout
    private lateinit var rlReplyBtn: RelativeLayout
    private lateinit var txtRSubj: TextView
    private lateinit var etSubject: TextView
    private lateinit var rlBack: RelativeLayout

    var mResult: ExpandableParcel? = null
    /**
     * Regex for one HTML tag; quoted attribute values may contain '>' without ending the match.
     */
    private val HTML_TAG_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>"
    /**
     * Index of the message in its list; doubles as the preferences key for its flag.
     */
    var listPos = 0
    /**
     * Flag read from the preferences for listPos; stays false when listPos is not below
     * Status_size.
     */
    var status = false
    lateinit var keyVal: String
    private lateinit var rlSpinner: RelativeLayout
    private lateinit var rlHeading: RelativeLayout
    private lateinit var rlBottom: RelativeLayout
    private var role = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys match newInstance; any missing key leaves the default (null, 0 or an empty role).
        if (arguments != null) {
            mResult = arguments!!.getParcelable<ExpandableParcel>("data")
            listPos = arguments!!.getInt("listpos")
            if (arguments!!.containsKey("role")) {
                role = arguments!!.getString("role")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = View.inflate(context!!, R.layout.replyemail, null)
        val txtMsgHd = view.findViewById<TextView>(R.id.txtMsgHd)
        txtHeadMsg = view.findViewById<TextView>(R.id.txtHeadMsg)
        txtFrom = view.findViewById<TextView>(R.id.txtFrom)
        txtDate = view.findViewById<TextView>(R.id.txtDate)
        txtBodyMsg = view.findViewById<TextView>(R.id.txtBodyMsg)
        txtRTo = view.findViewById<TextView>(R.id.txtRTo)
        txtRDate = view.findViewById<TextView>(R.id.txtRDate)
        txtReplyHd = view.findViewById<TextView>(R.id.txtReplyHd)
        edtMessage = view.findViewById<EditText>(R.id.edtMessage)
        imgSend = view.findViewById<ImageView>(R.id.imgSend)
        rlBottom = view.findViewById<RelativeLayout>(R.id.rlBottom)
        rlReplyMsg = view.findViewById<RelativeLayout>(R.id.rlReplyMsg)
        rlReplyBtn = view.findViewById<RelativeLayout>(R.id.rlReplyBtn)
        txtRSubj = view.findViewById<TextView>(R.id.txtRSubj)
        etSubject = view.findViewById<TextView>(R.id.etSubject)
        rlSpinner = view.findViewById<RelativeLayout>(R.id.rlSpinner)
        rlHeading = view.findViewById<RelativeLayout>(R.id.rlHeading)
        rlBack = view.findViewById<RelativeLayout>(R.id.rlBack)
        val txtFromHd = view.findViewById<TextView>(R.id.txtFromHd)
        val txtDateHd = view.findViewById<TextView>(R.id.txtDateHd)
        val txtReplyTxt = view.findViewById<TextView>(R.id.txtReplyTxt)
        val txtToRHd = view.findViewById<TextView>(R.id.txtToRHd)
        val txtDateRHd = view.findViewById<TextView>(R.id.txtDateRHd)
        val txtSubjHd = view.findViewById<TextView>(R.id.txtSubjHd)
        val txtSubjHead = view.findViewById<TextView>(R.id.txtSubjHead)
        val scrollUI = view.findViewById<ScrollView>(R.id.scrollUI)

        // Both fonts must exist under the app's assets; createFromAsset fails otherwise.
        val typefaceBold = Typeface.createFromAsset(context!!.assets, "Lato-Bold.ttf")
        val typeface = Typeface.createFromAsset(context!!.assets, "Lato-Regular.ttf")

        txtMsgHd.typeface = typefaceBold
        txtHeadMsg.typeface = typeface
        txtFrom.typeface = typeface
        txtDate.typeface = typeface
        txtBodyMsg.typeface = typeface
        txtRTo.typeface = typeface
        txtRDate.typeface = typeface
        txtReplyHd.typeface = typeface
        edtMessage.typeface = typeface
        txtRSubj.typeface = typeface
        etSubject.typeface = typeface
        txtFromHd.typeface = typeface
        txtDateHd.typeface = typeface
        txtReplyTxt.typeface = typeface
        txtToRHd.typeface = typeface
        txtDateRHd.typeface = typeface
        txtSubjHd.typeface = typeface
        txtSubjHead.typeface = typeface


        // The sent-reply block and the compose area start hidden and are revealed by the click
        // handlers.
        rlReplyMsg.visibility = View.GONE
        rlBottom.visibility = View.GONE


        val prefs = context!!.getSharedPreferences(CommonDetails.PREF_NAME, Context.MODE_PRIVATE)
        // Status_size is the count of keys "0".."size-1" holding per-message flags.
        val size = prefs.getInt("Status_size", 0)

        // Each index key is read, and only the one equal to listPos is kept; e.g. size 3 and
        // listPos 1 sets status to the value under "1".
        for (i in 0 until size) {
            val preferenceData = PreferenceData()

            keyVal = i.toString()
            preferenceData.status = prefs.getBoolean(i.toString(), false)

            if (listPos == keyVal.toInt()) {
                status = preferenceData.status

            }

        }
        rlReplyBtn.visibility = View.GONE

        if (mResult != null) {

            txtHeadMsg.text = mResult!!.process
            txtFrom.text = mResult!!.fromName
            txtRTo.text = mResult!!.fromName

            // From API 24 (N) the compact HTML mode is used; older versions render list tags
            // through UlTagHandler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                txtBodyMsg.text = Html.fromHtml(mResult!!.message, Html.FROM_HTML_MODE_COMPACT)
            else
                txtBodyMsg.text = Html.fromHtml(mResult!!.message, null, UlTagHandler())

            // mResult.date must be year-month-day with 12-hour time and AM/PM marker; it is shown
            // day-month-year with the time unchanged, and parse throws on any other form.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US)
            val date = inputFormat.parse(mResult!!.date)
            val outputFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)
            val output = outputFormat.format(date)

            txtDate.text = output
        }

        // Opens the compose area, prefixes the subject with "Re: " and clears any earlier draft.
        rlReplyBtn.setOnClickListener {
            rlBottom.visibility = View.VISIBLE
            // Posted so the scroll runs after layout has measured the newly visible compose area.
            scrollUI.post(Runnable { scrollUI.fullScroll(ScrollView.FOCUS_DOWN) })
            if (mResult != null)
                etSubject.text = "Re: " + mResult!!.process
            edtMessage.text.clear()

        }

        // Hides the compose area and shows the sent reply locally before the request is made.
        imgSend.setOnClickListener {
            rlBottom.visibility = View.GONE
            rlReplyMsg.visibility = View.VISIBLE
            rlReplyBtn.visibility = View.GONE

            val sharedPreferences = context!!.getSharedPreferences(CommonDetails.PREF_NAME, Context.MODE_PRIVATE)

            // Re-read at click time, and widened so that the key of this message is read back.
            val size = prefs.getInt("Status_size", 0)

            val editor = sharedPreferences.edit()
            editor.putBoolean(listPos.toString(), true)
            // E.g. listPos 4 with Status_size 2 stores 5, so the loop in onCreateView reaches key
            // "4" next time.
            editor.putInt("Status_size", maxOf(size, listPos + 1))
            editor.apply()

            // The reply is stamped with the device's current local time, in the same day-first
            // format used for the message date.
            val c = Calendar.getInstance()
            val df = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)
            val formattedDate = df.format(c.time)

            txtRDate.text = formattedDate
            txtReplyHd.text = edtMessage.text.toString()
            txtRSubj.text = etSubject.text.toString()

            // The flag and local display above are written even when offline; only the network
            // call depends on this check.
            if (CommonDetails.checkNetwork(context!!)) {
                replyMessageAPI()
            } else {
                Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()

            }
        }
        rlBack.setOnClickListener {
            // Other role values, including the empty default, make this a no-op.
            val mainPageFragment = MessageMainFragment.newInstance(1, role)

            if (role == "user") {
                (context as MainActivity).replaceFragment(mainPageFragment, "MessageMain")
            } else if (role == "consultant") {
                (context as ConsultantActivity).replaceFragment(mainPageFragment, "MessageMain")
            }

        }


        return view
    }

    companion object {

        /**
         * Role is always stored, so the containsKey check in onCreate passes for fragments built
         * here.
         */
        fun newInstance(mList: ExpandableParcel, listPos: Int, role: String): SendMessageReplyFragment {
            val args = Bundle()
            args.putParcelable("data", mList)
            args.putInt("listpos", listPos)
            args.putString("role", role)
            val fragment = SendMessageReplyFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private fun replyMessageAPI() {
        // The spinner stays visible until one of the callbacks hides it.
        rlSpinner.visibility = View.VISIBLE
        val message: String

        // API 24 and above wrap each line in its own paragraph; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT < 24) {
            message = Html.toHtml(edtMessage.text)
        } else {
            message = Html.toHtml(edtMessage.text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
        }

        val commonDetails = CommonDetails()
        // User id, subject and HTML body are each sent as a plain UTF-8 text part.
        val userId = commonDetails.getUserId(context!!)

        val requestType = MediaType.parse("text/plain;charset=utf-8")
        val apiInterface = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        apiInterface.sendMessage(
                RequestBody.create(requestType, userId),
                RequestBody.create(requestType, etSubject.text.toString()),
                RequestBody.create(requestType, message)
        ).enqueue(object : Callback<ResponseBody> {
            // The spinner is hidden first; the snackbar is skipped when the fragment is no longer
            // attached.
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                rlSpinner.visibility = View.GONE
                if (activity == null) return
                Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
            }

            // A non-2xx response is routed to onFailure with a null throwable, so it gets the same
            // spinner and snackbar handling.
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                rlSpinner.visibility = View.GONE
                if (!response!!.isSuccessful) onFailure(call, null)
            }
        })
    }


}
