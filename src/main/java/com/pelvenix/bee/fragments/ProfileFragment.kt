/*
 * Fetches one user's profile from a server and shows it in a form of text fields and an avatar.
 * onCreateView binds and styles the views, then, if the network check passes, calls
 * callProfileAPI, which posts the stored user id as a plain-text body and waits for an
 * asynchronous callback. A failed call reissues itself while profileAPICount is at most three. A
 * response resets the counter, stores the list and, if it has an entry, passes control to
 * updateView, which copies the first entry into the views. While a request is pending, the spinner
 * is shown and, depending on role, the host activity's controls are disabled; a response, the
 * final failure or an offline retry hides the spinner and enables them again.
 */
package com.pelvenix.bee.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.UserProfileDetails

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileFragment : Fragment(){

    /**
     * Holds the last response body, replaced on every response, with a null body stored as an
     * empty list; updateView reads only index 0.
     */
    private var mItemList: ArrayList<UserProfileDetails> = java.util.ArrayList()

    /**
     * Counts consecutive failures of the current load; it is reset in onCreateView and on any
     * response, and onFailure compares it against 3.
     */
    private var profileAPICount=0

    /**
     * Comes from the "role" argument: "user" and "consultant" decide which activity type the
     * context is cast to, and any other value, including this empty default, skips the casts
     * entirely.
     */
    private var role:String = ""

    companion object {
        /**
         * The bundle holds no "role" key, so a fragment built here keeps an empty role and never
         * toggles host controls.
         */
        fun newInstance(): ProfileFragment {
            val args = Bundle()
            val fragment = ProfileFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * These lateinit views are bound in onCreateView and used by the callbacks and updateView, so
     * callProfileAPI must only run after binding.
     */
    private lateinit var edtFirstName: EditText

    private lateinit var edtLastName: EditText

    private lateinit var edtAddress: EditText

    private lateinit var edtContact: EditText

    private lateinit var edtNationality: EditText

    private lateinit var edtMaritalStatus: EditText

    private lateinit var edtEmail: EditText

    private lateinit var txtFileNo: TextView

    private lateinit var circleImg: CircleImageView

    private lateinit var rlSpinner:RelativeLayout

    private lateinit var rlHead:RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            if (arguments!!.containsKey("role")) {
                role = arguments!!.getString("role")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView: View = View.inflate(context!!, R.layout.profile_fragment, null)

        edtFirstName = rootView.findViewById(R.id.edtFirstName)

        edtLastName = rootView.findViewById(R.id.edtLastName)

        edtAddress = rootView.findViewById(R.id.edtAddress1)

        edtContact = rootView.findViewById(R.id.edtAddress2)

        edtNationality = rootView.findViewById(R.id.edtAddress3)

        edtMaritalStatus= rootView.findViewById(R.id.edtAddress4)

        edtEmail = rootView.findViewById(R.id.edtEmail)

        txtFileNo = rootView.findViewById(R.id.txtFileNo)

        circleImg = rootView.findViewById(R.id.circleImg)

        rlSpinner = rootView.findViewById(R.id.rlSpinner)

        rlHead = rootView.findViewById(R.id.rlHead)
        // A single typeface loaded from assets is shared by every label and field below.
        val font = Typeface.createFromAsset(context!!.assets, "Lato-Regular.ttf")

        edtFirstName.typeface= font

        edtLastName.typeface= font

        edtAddress.typeface= font

        edtContact.typeface= font

        edtNationality.typeface= font

        edtMaritalStatus.typeface= font

        edtEmail.typeface= font

        txtFileNo.typeface= font

        val txtFname: TextView = rootView.findViewById(R.id.txtFname)

        val txtLname: TextView = rootView.findViewById(R.id.txtLname)

        val txtAddress: TextView = rootView.findViewById(R.id.txtAddress)

        val txtContact: TextView = rootView.findViewById(R.id.txtContact)

        val txtEmail: TextView = rootView.findViewById(R.id.txtEmail)

        val txtNationality: TextView = rootView.findViewById(R.id.txtNationality)

        val txtMaritalStatus: TextView = rootView.findViewById(R.id.txtMaritalStatus)

        val txtFile: TextView = rootView.findViewById(R.id.txtFile)

        txtFname.typeface= font

        txtLname.typeface= font

        txtAddress.typeface= font

        txtContact.typeface= font

        txtEmail.typeface= font

        txtNationality.typeface= font

        txtMaritalStatus.typeface= font

        txtFile.typeface= font

        // Starting at zero gives each created view the full four attempts: the first call plus
        // three retries.
        profileAPICount=0

        if(CommonDetails.checkNetwork(context!!))
        {
            callProfileAPI()
        }
        else{
            // When offline at start, no request is sent, so the spinner is never shown and the
            // controls are never disabled.
            Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet),Snackbar.LENGTH_SHORT).show()
        }

        return rootView
    }

    /**
     * Shows the spinner and, for a known role, disables the host activity's controls until a
     * response, the final failure or a failure found offline.
     */
    private fun callProfileAPI()
    {
        rlSpinner.visibility=View.VISIBLE

        // The host must really be the matching activity type, or the cast throws
        // ClassCastException.
        if(role=="user") {
            (context!! as MainActivity).disableControls()
        }
        else if(role=="consultant") {
            (context!! as ConsultantActivity).disableControls()
        }

        val userId: String = CommonDetails().getUserId(context!!)
        // The user id is sent as a text/plain UTF-8 request body, not as a query or form field.
        val type = MediaType.parse("text/plain;charset=utf-8")

        val api = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val userIdBody = RequestBody.create(type, userId)

        // enqueue returns at once, and the result arrives later through one of the two callbacks
        // below.
        api.getUserProfile(userIdBody).enqueue(object : Callback<ArrayList<UserProfileDetails>> {
            override fun onFailure(call: Call<ArrayList<UserProfileDetails>>?, t: Throwable?) {
                // If the fragment is detached, the result is dropped so that the context!! and
                // activity!! calls below cannot throw.
                if (context == null) return

                // Example: failures 1, 2 and 3 take the retry branch, and the fourth makes the
                // count 4, which is above 3, so the error notice is shown after four requests in
                // total.
                profileAPICount++

                // Retry up to three times before reporting a server error
                if (profileAPICount > 3) {

                    rlSpinner.visibility=View.GONE

                    if(role=="user") {
                        (context!! as MainActivity).enableControls()
                    }
                    else if(role=="consultant") {
                        (context!! as ConsultantActivity).enableControls()
                    }

                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver),
                            Snackbar.LENGTH_SHORT).show()

                } else {
                    // Each retry checks the network again. Without a network, the spinner is hidden,
                    // the controls are enabled and the notice is shown.
                    if(CommonDetails.checkNetwork(context!!))
                    {
                        // Each retry shows the spinner again and disables the controls again
                        // before it sends a new request, and the count is kept across retries.
                        callProfileAPI()
                    }
                    else
                    {
                        rlSpinner.visibility=View.GONE
                        if(role=="user") {
                            (context!! as MainActivity).enableControls()
                        }
                        else if(role=="consultant") {
                            (context!! as ConsultantActivity).enableControls()
                        }
                        Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet),Snackbar.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onResponse(call: Call<ArrayList<UserProfileDetails>>?, response: Response<ArrayList<UserProfileDetails>>?) {
                if (context == null) return

                rlSpinner.visibility=View.GONE

                // A non-success HTTP status or an empty body yields null here, which becomes an
                // empty list, so no view is updated and no message is shown.
                mItemList = response!!.body() ?: ArrayList()

                // Resetting here means a later failure of a new call starts its retries from zero
                // again.
                profileAPICount=0

                if(role=="user") {
                    (context!! as MainActivity).enableControls()
                }
                else if(role=="consultant") {
                    (context!! as ConsultantActivity).enableControls()
                }

                // Only a non-empty list reaches updateView, which indexes element 0 without a
                // bounds check.
                if (mItemList != null && mItemList.size > 0) {

                    updateView()

                }
            }
        })
    }

    /**
     * Requires a non-empty mItemList and uses only its first entry; a null field leaves that
     * view's current text unchanged.
     */
    fun updateView() {

        if (mItemList[0].fname != null) {
            edtFirstName.setText(mItemList[0].fname)
        }

        if (mItemList[0].lname != null) {
            edtLastName.setText(mItemList[0].lname)
        }

        if (mItemList[0].address != null) {
            edtAddress.setText(mItemList[0].address)
        }

        if (mItemList[0].contact != null) {
            edtContact.setText(mItemList[0].contact)
        }

        if (mItemList[0].nationality != null) {
            edtNationality.setText(mItemList[0].nationality)
        }

        if (mItemList[0].marital_status != null) {
            edtMaritalStatus.setText(mItemList[0].marital_status)
        }

        if (mItemList[0].username != null) {
            edtEmail.setText(mItemList[0].username)
        }

        if (mItemList[0].fileNo != null) {
            txtFileNo.setText(mItemList[0].fileNo)
        }

        // The image name is appended to a fixed base path, so an empty name is sent to the
        // placeholder branch instead.
        if (mItemList[0].image != null && !mItemList[0].image.isEmpty()) {

            // Disk and memory caching are both turned off, so every call loads the image again
            // from the server.
            Glide.with(context!!)
                    .load("https://media-host.example/uploads/images/" + mItemList[0].image)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(circleImg)

        } else {
            // With no image name, an empty model is loaded with the placeholder drawable set,
            // which replaces any image shown earlier.
            Glide.with(context!!)
                    .load("")
                    .placeholder(R.drawable.placeholder)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(circleImg)
        }
    }
}
