/*
 * Shows the user's payment plans in a spinner. For the chosen plan it shows the total, paid and
 * balance amounts and a list of payment entries. onCreateView binds the views and requests the
 * plan list. A successful plan response fills the spinner and requests payments for the first
 * plan, and each later spinner selection requests payments for that plan. Each request retries
 * after a failure until its failure counter passes 3, and a success resets the counter.
 * MainActivity controls are disabled while a request chain runs, and rlSpinner stays visible until
 * the chain ends.
 */
package com.pelvenix.bee.fragments

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.adapters.CustomArrayAdapter
import com.pelvenix.bee.adapters.PaymentAdapter
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.PaymentDetails
import com.pelvenix.bee.model.PlanDetails

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentFragment : Fragment() {

    /**
     * Counts consecutive plan-request failures. It is reset before the first call and on any
     * response, so a chain makes at most four attempts.
     */
    private var planAPICount = 0
    /**
     * Counts consecutive payment-request failures. A spinner selection resets it, so each newly
     * chosen plan gets its own four attempts.
     */
    private var paymentAPICount = 0
    private var isFirstTime = true
    private lateinit var txtTotHd: TextView
    private lateinit var txtPaidHd: TextView
    private lateinit var txtBalHd: TextView
    private lateinit var edtTot: EditText
    private lateinit var edtPaid: EditText
    private lateinit var edtBal: EditText
    private lateinit var spinner: Spinner
    private lateinit var recyclerPayment: RecyclerView
    private lateinit var rlSpinner: RelativeLayout
    private lateinit var rlHead: LinearLayout
    /**
     * Cleared and refilled in place on each plan response. Spinner positions index straight into
     * it, so its order must match the adapter's order.
     */
    private var mPlanList: ArrayList<PlanDetails> = ArrayList()
    /**
     * Entries for the selected plan. Only the first entry supplies the total amount and currency
     * for the header fields.
     */
    private var mPaymentList: ArrayList<PaymentDetails> = ArrayList()

    companion object {
        // Attaches an empty Bundle as arguments. Nothing in this class reads them.
        fun newInstance(): PaymentFragment {
            val args = Bundle()
            val fragment = PaymentFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var rootView = View.inflate(context, R.layout.payment_fragment, null)

        isFirstTime = true
        txtTotHd = rootView.findViewById(R.id.txtTotHd)
        txtPaidHd = rootView.findViewById(R.id.txtPaidHd)
        txtBalHd = rootView.findViewById(R.id.txtBalHd)
        edtTot = rootView.findViewById(R.id.edtTot)
        edtPaid = rootView.findViewById(R.id.edtPaid)
        edtBal = rootView.findViewById(R.id.edtBal)
        spinner = rootView.findViewById(R.id.spinner)
        recyclerPayment = rootView.findViewById(R.id.recyclerPayment)
        rlSpinner = rootView.findViewById(R.id.rlSpinner)
        rlHead = rootView.findViewById(R.id.rlHead)

        //Setting Font
        val font = Typeface.createFromAsset(context!!.assets, "Lato-Regular.ttf")
        // Both typefaces are loaded from the app's assets each time the view is created.
        val fontBold = Typeface.createFromAsset(context!!.assets, "Lato-Bold.ttf")

        val txtMsgHd: TextView = rootView.findViewById(R.id.txtMsgHd)

        val headerText = rootView.findViewById<TextView>(R.id.processHeader)
        headerText.typeface = font

        txtMsgHd.typeface = fontBold

        txtTotHd.typeface = font
        txtPaidHd.typeface = font
        txtBalHd.typeface = font
        edtTot.typeface = font
        edtPaid.typeface = font
        edtBal.typeface = font

        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerPayment.layoutManager = mLayoutManager

        val backgroundSpinner = spinner.background
        // SRC_ATOP keeps the background drawable's shape and paints its visible pixels black.
        backgroundSpinner.setColorFilter(ContextCompat.getColor(context!!, R.color.black), PorterDuff.Mode.SRC_ATOP)

        // Each selection loads payments for the plan at the same index in mPlanList.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                rlSpinner.visibility = View.VISIBLE
                if (CommonDetails.checkNetwork(context!!)) {
                    (context as MainActivity).disableControls()
                    // Gives the newly selected plan a fresh retry budget before its first request.
                    paymentAPICount = 0
                    callPaymentAPI(mPlanList[position].m_id)
                } else {
                    rlSpinner.visibility = View.GONE
                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // Resets the budget before the first plan request of this view.
        planAPICount = 0
        if (CommonDetails.checkNetwork(context!!)) {
            callPlanAPI()
        } else {
            Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
        }

        return rootView
    }

    /**
     * Builds a new adapter over mPaymentList each time rather than notifying the existing one.
     */
    fun loadRecyclerView() {
        val mAdapter = PaymentAdapter(context!!, mPaymentList)
        recyclerPayment.adapter = mAdapter
    }

    private fun callPlanAPI() {
        rlSpinner.visibility = View.VISIBLE
        (context as MainActivity).disableControls()
        // The user id is sent as a text/plain request body part.
        val userId = CommonDetails().getUserId(context!!)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")

        // A new service instance is created for every request, including each retry.
        val api = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val requestParamUserid = RequestBody.create(mediaType, userId)
        val call = api.getPlan(requestParamUserid)

        call.enqueue(object : Callback<ArrayList<PlanDetails>> {
            override fun onResponse(call: Call<ArrayList<PlanDetails>>?, response: Response<ArrayList<PlanDetails>>?) {
                // The response can arrive after the fragment is detached. Without this guard, the
                // context!! calls below would throw.
                if (context == null) return
                planAPICount = 0
                // Retrofit also delivers HTTP error statuses here, with a null body. That case
                // becomes an empty plan list, which resets the counter instead of retrying.
                var details = response!!.body() ?: ArrayList()
                mPlanList.clear()
                mPlanList.addAll(details)
                if (mPlanList != null) {
                    spinner.adapter = CustomArrayAdapter(context!!, R.layout.spinneradapterpayment, mPlanList)
                }

                paymentAPICount = 0
                // With no plans there is nothing to fetch, so the chain ends here and controls are
                // re-enabled.
                if (mPlanList.size == 0) {
                    rlSpinner.visibility = View.GONE
                    (context as MainActivity).enableControls()
                } else if (CommonDetails.checkNetwork(context!!)) {
                    // Controls stay disabled, and the payment response or its final failure
                    // re-enables them.
                    callPaymentAPI(mPlanList[0].m_id)
                } else {
                    rlSpinner.visibility = View.GONE
                    (context as MainActivity).enableControls()
                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<ArrayList<PlanDetails>>?, t: Throwable?) {
                if (context == null) return
                // Failures 1, 2 and 3 retry. On the fourth, the counter reaches 4 and the chain
                // stops without showing a message.
                planAPICount++
                if (planAPICount > 3) {
                    rlSpinner.visibility = View.GONE
                    (context as MainActivity).enableControls()
                } else {
                    if (CommonDetails.checkNetwork(context!!)) {
                        callPlanAPI()
                    } else {
                        rlSpinner.visibility = View.GONE
                        (context as MainActivity).enableControls()
                        Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Does not disable controls itself. The spinner listener and the plan response have already
     * done so before calling it.
     */
    private fun callPaymentAPI(mId: String) {
        rlSpinner.visibility = View.VISIBLE
        val userId = CommonDetails().getUserId(context!!)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")

        val api = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val requestParamUserid = RequestBody.create(mediaType, userId)
        // The plan's m_id is sent as a second text/plain part alongside the user id.
        val requestParamMID = RequestBody.create(mediaType, mId)
        val call = api.getPaymentDetails(requestParamUserid, requestParamMID)

        call.enqueue(object : Callback<ArrayList<PaymentDetails>> {
            override fun onResponse(call: Call<ArrayList<PaymentDetails>>?, response: Response<ArrayList<PaymentDetails>>?) {
                if (context == null) return
                paymentAPICount = 0
                rlSpinner.visibility = View.GONE
                mPaymentList.clear()
                // A null body, as on an HTTP error status, is treated as an empty list.
                var details = response!!.body() ?: ArrayList()
                mPaymentList.addAll(details)
                (context as MainActivity).enableControls()
                isFirstTime = true

                // With no entries, the amount fields and headings keep whatever the previous plan
                // showed, and only the list is refreshed.
                if (mPaymentList != null && mPaymentList.size > 0) {

                    if (mPaymentList[0].totalAmount != null) {
                        edtTot.setText(mPaymentList[0].totalAmount)
                    }

                    // Sum the amounts of entries with status "2" (paid)
                    var paidQty = 0.0F
                    // Adds up the amounts of entries whose status is "2". For example, amounts
                    // "100" and "50" with statuses "2" and "1" give paidQty 100.0. The amount must
                    // parse as a number, or toFloat throws.
                    var i = 0
                    val n = mPaymentList.size
                    while (i < n) {
                        if (i < mPaymentList.size && mPaymentList[i].status != null && mPaymentList[i].status.equals("2")) {
                            paidQty += mPaymentList[i].amount.toFloat()
                        }
                        i++
                    }

                    if (mPaymentList[0].currency != null) {
                        // Each heading becomes its resource text followed by the first entry's
                        // currency in parentheses.
                        txtTotHd.setText(resources.getString(R.string.total) + " (" + mPaymentList[0].currency + ")")
                        txtPaidHd.setText(resources.getString(R.string.paidamt) + " (" + mPaymentList[0].currency + ")")
                        txtBalHd.setText(resources.getString(R.string.balamt) + " (" + mPaymentList[0].currency + ")")
                    }

                    if (mPaymentList[0].totalAmount != null) {
                        // Balance is the first entry's totalAmount minus paidQty. For example, a
                        // total of "500" and paid 100.0 give "400.0", because Float.toString keeps
                        // one decimal place.
                        val balQty = mPaymentList[0].totalAmount.toFloat() - paidQty
                        edtPaid.setText(paidQty.toString())
                        edtBal.setText(balQty.toString())
                    }
                }
                // Runs whether or not entries arrived, so an empty response clears the list on
                // screen.
                loadRecyclerView()
            }

            override fun onFailure(call: Call<ArrayList<PaymentDetails>>?, t: Throwable?) {
                if (context == null) return
                // Same budget as the plan request: three retries, then the chain stops on the
                // fourth failure.
                paymentAPICount++
                if (paymentAPICount > 3) {
                    rlSpinner.visibility = View.GONE
                    (context as MainActivity).enableControls()
                    // After the final failure, the amounts and the list are emptied so the
                    // previous plan's figures are not left beside the server-error message.
                    clearData()
                    mPaymentList.clear()
                    val mAdapter = PaymentAdapter(context!!, mPaymentList)
                    recyclerPayment.adapter = mAdapter
                    Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.checkserver), Snackbar.LENGTH_SHORT).show()
                } else {
                    if (CommonDetails.checkNetwork(context!!)) {
                        // Retries with the same plan id, keeping the incremented counter.
                        callPaymentAPI(mId)
                    } else {
                        rlSpinner.visibility = View.GONE
                        (context as MainActivity).enableControls()
                        Snackbar.make(activity!!.findViewById(android.R.id.content), context!!.resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Empties only the three amount fields. The currency headings keep their last text.
     */
    fun clearData() {
        edtTot.text.clear()
        edtPaid.text.clear()
        edtBal.text.clear()
    }

}
