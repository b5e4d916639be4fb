/*
 * Fetches application-status records for the stored user id and shows them in a vertical
 * RecyclerView, or a "nothing to show" text when none come back. onCreateView checks the network
 * and starts callCourseAPI, which disables the host activity's controls and enqueues a Retrofit
 * request whose body is the user id. The callbacks hide the spinner and re-enable the controls
 * once the request chain ends, casting the context to MainActivity or ConsultantActivity according
 * to role. Failures retry through the shared courseAPICount, which any response resets.
 */
package com.pelvenix.bee.fragments

import android.content.Context
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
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
import com.pelvenix.bee.adapters.ApplicationStatusAdapter
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.ApplicationStatusAPIResult
import com.pelvenix.bee.model.ApplicationStatusDetails
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonDetails

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
* A simple [Fragment] subclass.
*/
class ApplicationStatusFragment: Fragment()
{
    private lateinit var mStudentRecycler: RecyclerView
    private lateinit var rlSpinner: RelativeLayout
    private lateinit var mNothingToShow: TextView
    /**
     * Captured in onCreateView and reused by the adapter, the user id lookup and the network
     * checks in the callbacks.
     */
    private var mContext: Context?= null
    /**
     * Counts consecutive failures across retries; onResponse resets it to zero.
     */
    private var courseAPICount = 0
    private var role = ""
    companion object {
        fun newInstance(): ApplicationStatusFragment {
            val args = Bundle()
            val fragment = ApplicationStatusFragment()
            fragment.arguments = args
            return fragment
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(arguments !=null)
        {
            if(arguments!!.containsKey("role"))
                role = arguments!!.getString("role")
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = View.inflate(context, R.layout.fragment_appl_status, null)
        mContext = context
        mStudentRecycler = view.findViewById(R.id.rv_stud_status)
        rlSpinner = view.findViewById(R.id.rlSpinner)
        mNothingToShow= view.findViewById(R.id.tv_nothing)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        mStudentRecycler.layoutManager = layoutManager
        // When offline no request is made, the spinner stays hidden, and the controls are never
        // disabled.
        if(CommonDetails.checkNetwork(mContext!!)) {
            rlSpinner.visibility = View.VISIBLE
            callCourseAPI()
        } else {
            val view = activity!!.findViewById<View>(android.R.id.content)
            Snackbar.make(view, context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
        }
        return view
    }

    private fun loadRecyclerView(mCourseList: ArrayList<ApplicationStatusDetails>) {

        val courseAdapter = ApplicationStatusAdapter(mContext!!, mCourseList)
        mStudentRecycler.adapter = courseAdapter
    }

    private fun callCourseAPI() {
        // The host's controls are disabled while the request runs. onResponse and the final or
        // offline onFailure re-enable them through the same role check.
        if(role == "user") {
            (context as MainActivity).disableControls()
        } else if(role == "consultant") {
            (context as ConsultantActivity).disableControls()
        }
        // The user id is sent as a raw text/plain UTF-8 body, not as a form field or JSON.
        val details = CommonDetails()
        val userId = details.getUserId(mContext!!)
        val type = MediaType.parse("text/plain;charset=utf-8")
        // A new service proxy is built on every call, retries included.
        val apiInterface = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val body = RequestBody.create(type, userId)
        apiInterface.getCourses(body).enqueue(object : Callback<ApplicationStatusAPIResult> {
            override fun onResponse(call: Call<ApplicationStatusAPIResult>?, response: Response<ApplicationStatusAPIResult>?) {
                    // The callback can arrive after the fragment detaches; returning on a null
                    // context skips the host casts and view updates.
                    if(context == null) return
                    rlSpinner.visibility = View.GONE
                    courseAPICount = 0
                    if(role == "user") {
                        (context as MainActivity).enableControls()
                    } else if(role == "consultant") {
                        (context as ConsultantActivity).enableControls()
                    }
                    // onResponse also receives HTTP error responses, whose body() is null; the
                    // list then stays empty and the nothing-to-show text appears, and the counter
                    // is still reset.
                    val result = response!!.body()
                    val courseList: ArrayList<ApplicationStatusDetails> = ArrayList()
                    if (result != null) {
                        courseList.addAll(result.data)
                    }
                    if (courseList.size > 0) {
                        mNothingToShow.visibility = View.GONE
                        loadRecyclerView(courseList)
                    } else {
                        mNothingToShow.visibility = View.VISIBLE
                    }
            }

            override fun onFailure(call: Call<ApplicationStatusAPIResult>?, t: Throwable?) {
            if(context == null) return
            // Starting from 0, failures raise the count to 1, 2 and 3 and each one retries; the
            // fourth failure makes it 4 and stops, so a chain sends at most four requests.
            courseAPICount++
            if(courseAPICount > 3 ) {
                rlSpinner.visibility = View.GONE
                if(role == "user") {
                    (context as MainActivity).enableControls()
                } else if(role == "consultant") {
                    (context as ConsultantActivity).enableControls()
                }
                val view = activity!!.findViewById<View>(android.R.id.content)
                Snackbar.make(view, context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
            } else {
                // A retry re-enters callCourseAPI, which calls disableControls again before the
                // new request.
                if(CommonDetails.checkNetwork(mContext!!))
                    callCourseAPI()
                else {
                    // Losing the network mid-chain ends the retries at once and shows the
                    // no-internet message, not the server message.
                    rlSpinner.visibility = View.GONE
                    if(role == "user") {
                        (context as MainActivity).enableControls()
                    } else if(role == "consultant") {
                        (context as ConsultantActivity).enableControls()
                    }
                    val view = activity!!.findViewById<View>(android.R.id.content)
                    Snackbar.make(view, context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                }
            }
            }
        })
    }
}
