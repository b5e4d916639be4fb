/*
 * Lets the signed-in user write a message with a subject and a body, send it to the server, and
 * then return to the message list. onCreate takes an optional role argument, and onCreateView
 * binds the views, applies fonts and fills in From, To and the current date. The send button
 * checks the subject length and connectivity before composeMessageAPI posts the user id, subject
 * and HTML body as text parts and waits asynchronously for the reply. role decides which host
 * activity the back button and a successful send return through; any role other than "user" or
 * "consultant" leaves the screen in place.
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
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonDetails

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ComposeMailFragment : Fragment() {

    private lateinit var txtFrom: TextView
    private lateinit var txtTo: TextView
    private lateinit var txtDate:TextView
    private lateinit var imgSend:ImageView
    private lateinit var etBodyMsg: EditText
    private lateinit var rlSpinner: RelativeLayout
    private lateinit var etSubj:EditText
    private lateinit var llHead:LinearLayout
    private lateinit var rlBack:RelativeLayout
    /**
     * Stays an empty string when no "role" argument exists, as with newInstance(), which puts
     * none.
     */
    private var role:String=""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey("role"))
            {
                role=it.getString("role")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView: View? =  View.inflate(getContext()!!, R.layout.fragment_compose, null)
        txtFrom = rootView!!.findViewById(R.id.txtFrom)
        txtTo = rootView.findViewById(R.id.txtTo)
        txtDate = rootView.findViewById(R.id.txtDate)
        etBodyMsg = rootView.findViewById(R.id.etBodyMsg)
        imgSend = rootView.findViewById(R.id.imgSend)
        rlSpinner = rootView.findViewById(R.id.rlSpinner)
        llHead = rootView.findViewById(R.id.llHead)
        etSubj = rootView.findViewById(R.id.etSubj)
        rlBack = rootView.findViewById(R.id.rlBack)


        var font_bold: Typeface? = Typeface.createFromAsset(getContext()!!.assets, "Lato-Bold.ttf")
        var font_reg: Typeface? = Typeface.createFromAsset(getContext()!!.assets, "Lato-Regular.ttf")

        rootView.findViewById<TextView>(R.id.txtMsgHd).setTypeface(font_bold);
        rootView.findViewById<TextView>(R.id.txtFromHd).setTypeface(font_reg);
        rootView.findViewById<TextView>(R.id.txToHd).setTypeface(font_reg);
        rootView.findViewById<TextView>(R.id.txtDateHd).setTypeface(font_reg);
        rootView.findViewById<TextView>(R.id.txtSubjHd).setTypeface(font_reg);


        txtFrom.setTypeface(font_reg);
        txtDate.setTypeface(font_reg);
        txtTo.setTypeface(font_reg);
        etBodyMsg.setTypeface(font_reg);
        etSubj.setTypeface(font_reg);

        // CommonDetails supplies the stored user name and consultant shown as sender and
        // recipient.
        val commonDetails = CommonDetails()
        txtFrom.text=commonDetails.getUserName(getContext()!!)
        txtTo.text=commonDetails.getConsultant(getContext()!!)

        val date = Calendar.getInstance().time
        // Formats with a twelve-hour clock and an AM/PM marker; Locale.US fixes the output form
        // regardless of the device locale.
        val formatter = SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)
        val today = formatter.format(date)
        txtDate.text=today



        imgSend.setOnClickListener(object :View.OnClickListener
        {
            override fun onClick(v: View?) {
                val imm: InputMethodManager =
                    getContext()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Closes the soft keyboard before any validation message or spinner is shown.
                imm.hideSoftInputFromWindow(rootView.windowToken, 0)

                // A subject of 256 characters or more is rejected locally; exactly 255 is accepted
                // and sent.
                if(etSubj.text.toString().length>255)
                {
                    Snackbar.make(activity!!.findViewById(android.R.id.content), getContext()!!.resources.getString(
                        R.string.subjectlimit
                    ), Snackbar.LENGTH_SHORT).show();
                }else {
                    // The request is attempted only when checkNetwork reports a connection;
                    // otherwise the no-internet message is shown and nothing is sent.
                    if (CommonDetails.checkNetwork(getContext()!!)) {
                        composeMessageAPI()
                    } else {
                        Snackbar.make(activity!!.findViewById(android.R.id.content), getContext()!!.resources.getString(
                            R.string.nointernet
                        ), Snackbar.LENGTH_SHORT)
                            .show();
                    }
                }
            }
        })
        rlBack.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?) {

                // The list fragment is built with 0 and the current role, so it reopens with the
                // role this screen was given.
                var messageMainFragment: MessageMainFragment = MessageMainFragment.newInstance(0,role)
                // The cast follows role; with an empty or unknown role neither branch runs and the
                // click does nothing.
                if (role=="user")
                {
                    (getContext() as MainActivity).replaceFragment(messageMainFragment, "MessageMain")

                }else if (role=="consultant")
                {
                    (getContext() as ConsultantActivity).replaceFragment(messageMainFragment, "MessageMain")

                }

            }
        })

        return rootView
    }

    private fun composeMessageAPI() {
        // The spinner overlay stays visible until one of the callbacks below hides it.
        rlSpinner.visibility=View.VISIBLE

        val messageHtml: String

        // The two-argument Html.toHtml overload exists only from API 24, so older devices use the
        // one-argument form; both turn the styled EditText text into an HTML string.
        if (Build.VERSION.SDK_INT < 24) {
            messageHtml = Html.toHtml(etBodyMsg.getText())
        } else {
            messageHtml = Html.toHtml(etBodyMsg.getText(), Html.FROM_HTML_MODE_LEGACY)

        }

        val commonDetails = CommonDetails()
        val userId:String

        userId=commonDetails.getUserId(getContext()!!)

        // All three fields are sent as plain UTF-8 text parts.
        val textType: MediaType? = MediaType.parse("text/plain;charset=utf-8")
        val api: APIInterface =
            BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)


        val userIdBody: RequestBody = RequestBody.create(textType, userId)

        val subjectBody: RequestBody = RequestBody.create(textType, etSubj.text.toString())
        val messageBody:RequestBody= RequestBody.create(textType, messageHtml)

        val call: Call<ResponseBody> = api.sendMessage(userIdBody,subjectBody ,
            messageBody)
        // enqueue runs the request off the main thread, and on Android Retrofit delivers the
        // callbacks on the main thread, so views can be updated inside them.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                // A null context means the fragment was detached while the request ran, so the
                // callback returns before touching views or the activity.
                if (getContext() == null) return
                rlSpinner.visibility=View.GONE
                Snackbar.make(activity!!.findViewById(android.R.id.content), getContext()!!.resources.getString(
                    R.string.checkserver
                ), Snackbar.LENGTH_SHORT)
                    .show();
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                if (getContext() == null) return
                rlSpinner.visibility=View.GONE
                // Any non-null body counts as success; Retrofit gives a null body for non-2xx
                // replies, in which case only the spinner is hidden and no message is shown.
                if (response!!.body() != null) {


                    Snackbar.make(activity!!.findViewById(android.R.id.content), getContext()!!.resources.getString(
                        R.string.messagesent
                    ), Snackbar.LENGTH_SHORT)
                        .show();

                    // Takes the same role-driven return path as the back button.
                    var messageMainFragment: MessageMainFragment = MessageMainFragment.newInstance(0,role)
                    if (role=="user")
                    {
                        (getContext() as MainActivity).replaceFragment(messageMainFragment, "MessageMain")

                    }else if (role=="consultant")
                    {
                        (getContext() as ConsultantActivity).replaceFragment(messageMainFragment, "MessageMain")

                    }
                 }
            }
        })


    }


    companion object {


        /**
         * Puts no arguments in the Bundle, so role stays empty for fragments made this way.
         */
        fun newInstance() = ComposeMailFragment().apply {
            arguments = Bundle().apply {

            }
        }
    }


}
