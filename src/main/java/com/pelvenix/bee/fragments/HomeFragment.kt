/*
 * Shows the signed-in user's dashboard: their name, file number and profile picture, a spinner of
 * plans with a completion bar, and a timeline of stages for the chosen plan. When the view is
 * created, callPlanAPI fetches the plans. Its response fills the spinner and fetches the stages of
 * the first plan through callPriorityAPI. Later spinner choices fetch the stages of the chosen
 * plan. While a request is in flight, the host activity's controls, the spinner and the floating
 * button are locked, and each request callback unlocks them again. The host drives the help tour
 * through showHelpView, which chains showcase views from profile to status, plan, first stage row
 * and a closing message.
 */
package com.pelvenix.bee.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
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
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener
import com.github.amlcurran.showcaseview.targets.ViewTarget
import com.pelvenix.bee.R
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.adapters.CustomArrayAdapter
import com.pelvenix.bee.customview.CustomDialogView
import com.pelvenix.bee.customview.MovableButton
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.interfaces.CallFinishListener
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.PlanDetails
import com.pelvenix.bee.model.PriorityDetails

import okhttp3.MediaType
import okhttp3.RequestBody

import pl.hypeapp.materialtimelineview.MaterialTimelineView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragment class - Concerned with Dashboard of the app
 */
class HomeFragment : Fragment(), CallFinishListener{

    /**
     * Counts consecutive failed plan requests. It is reset before the first call and on success.
     * The fourth failure (count 4 > 3) stops the retries, so there are at most four attempts in a
     * row.
     */
    private var planAPICount = 0
    /**
     * Same failure counter for the stage request. It is reset before each new plan's request and
     * on success.
     */
    private var priorityAPICount = 0
    /**
     * Makes the spinner listener ignore the first selection event. That event is fired when the
     * adapter is set, and plan 0's stages have already been requested by then.
     */
    private var isFirstTime: Boolean = true
    private lateinit var txtName: TextView
    private lateinit var txtCountry: TextView
    private lateinit var txtCountryCode: TextView
    private lateinit var processHeader: TextView
    private lateinit var txtPercent: TextView
    private lateinit var txtStreet: TextView
    private lateinit var progressComplete: ProgressBar
    private lateinit var txtProcess: TextView
    /**
     * Stages of the plan currently shown. Each stage response replaces the list, and the new
     * adapter is given the same list reference.
     */
    private var mItemList: ArrayList<PriorityDetails> = ArrayList()
    private lateinit var recyclerStatus: RecyclerView
    /**
     * Read once in onCreateView and sent as the user body of every stage request.
     */
    private var user_id: String = ""
    private lateinit var spinner: Spinner
    private lateinit var rlSpinner: RelativeLayout
    private lateinit var rlHead: RelativeLayout
    /**
     * Created only when a stage response arrives. That is why the enable and disable helpers check
     * isInitialized before using it.
     */
    private lateinit var recycleAdapter: CustomRecyclerAdapter
    /**
     * Plans in server order. The spinner adapter is built from this same list, so a spinner
     * position indexes straight into it.
     */
    private var mPlanList: ArrayList<PlanDetails> = ArrayList()
    private lateinit var fabBtn: MovableButton

    companion object {
        /**
         * Arguments are set to an empty bundle, since the fragment reads nothing from them.
         */
        fun newInstance(): HomeFragment {
            val bundle = Bundle()
            val homeFragment = HomeFragment()
            homeFragment.arguments = bundle
            return homeFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // With a null parent, the root's layout attributes are not applied against a container.
        // The view is attached by the framework after being returned.
        val view: View = View.inflate(context, R.layout.fragment_home, null)
        // Reset here because a recreated view gets a new adapter, which fires its own initial
        // selection.
        isFirstTime = true
        txtName = view.findViewById(R.id.txtName)
        txtCountry = view.findViewById(R.id.txtCountry)
        txtStreet = view.findViewById(R.id.txtStreet)
        txtCountryCode = view.findViewById(R.id.txtCountryCode)
        txtProcess = view.findViewById(R.id.txtProcess)
        txtPercent = view.findViewById(R.id.txtPercent)
        spinner = view.findViewById(R.id.spinner)
        recyclerStatus = view.findViewById(R.id.recyclerStatus)
        rlSpinner = view.findViewById(R.id.rlSpinner)
        rlHead = view.findViewById(R.id.rlHead)
        progressComplete = view.findViewById(R.id.progressComplete)
        fabBtn = view.findViewById(R.id.fabBtn)
        // Starts hidden. The lock and unlock steps below still change its enabled and clickable
        // state.
        fabBtn.visibility = View.GONE

        // Loaded from assets again each time the view is created and applied to every text in the
        // header.
        val typeface: Typeface = Typeface.createFromAsset(requireContext().assets, "Lato-Regular.ttf")
        processHeader = view.findViewById(R.id.processHeader)
        processHeader.typeface = typeface
        txtName.typeface = typeface
        txtCountry.typeface = typeface
        txtStreet.typeface = typeface
        txtCountryCode.typeface = typeface
        txtProcess.typeface = typeface
        txtPercent.typeface = typeface
        txtCountryCode.visibility = View.GONE
        // rlSpinner acts as the loading indicator. It is visible from the start because the plan
        // request begins immediately when online.
        rlSpinner.visibility = View.VISIBLE
        val commonDetails: CommonDetails = CommonDetails()
        // User id, name and file number come from CommonDetails, read with the current context.
        user_id = commonDetails.getUserId(requireContext())
        txtName.text = commonDetails.getUserName(requireContext())
        txtStreet.text = commonDetails.getFileNo(requireContext())

        val imgProfile: ImageView = view.findViewById(R.id.imgProfile)
        // Built from a fixed prefix plus the stored picture name. Both Glide caches are off, so
        // every load fetches the image again and a replaced picture under the same name shows up.
        val profileIconURL = "https://media.example/uploads/images/" + commonDetails.getProfilePic(requireContext())
        Glide.with(requireContext())
                .load(profileIconURL)
                .fitCenter()
                .placeholder(R.drawable.placeholder)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .into(imgProfile)

        // Asks the host activity to replace this fragment with the social screen, passing "user"
        // and the tag "social".
        fabBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                (context as MainActivity).replaceFragment(SocialFragment.newInstance("user"), "social")
            }
        })

        val backgroundSpinner: Drawable = spinner.background
        // SRC_ATOP tints the spinner background's opaque pixels white and keeps its shape.
        backgroundSpinner.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white), PorterDuff.Mode.SRC_ATOP)
        // A new view gets the full retry allowance for the plan request.
        planAPICount = 0
        // When offline, no request is made, so the loader is hidden and nothing is locked.
        if (CommonDetails.checkNetwork(requireContext())) {
            callPlanAPI()
        } else {
            rlSpinner.visibility = View.GONE
            Snackbar.make(requireActivity().findViewById(android.R.id.content),
                    requireContext().resources.getString(R.string.nointernet), Snackbar.LENGTH_SHORT).show()
        }
        (context as MainActivity).setCallFinishListener(this)
        // Stage rows are laid out in one vertical column.
        val layoutManagerRecycle = LinearLayoutManager(context)
        layoutManagerRecycle.orientation = LinearLayoutManager.VERTICAL
        recyclerStatus.layoutManager = layoutManagerRecycle

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
                TODO("not implemented")
            }

            // position is an index into mPlanList. Events can only arrive after the adapter built
            // from that list has been set.
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {

                // The first selection comes from setting the adapter, not from the user
                if (!isFirstTime) {
                    rlSpinner.visibility = View.VISIBLE
                    // Hides the previous plan's rows while the loader shows. They become visible
                    // again in the priority response, or at once when offline.
                    recyclerStatus.visibility = View.INVISIBLE

                    // A null plan name leaves the previous plan's name on screen.
                    if (mPlanList[position].planName != null) {
                        txtProcess.text = mPlanList[position].planName
                    }

                    // A percentage of 40 shows as "40%" and sets the bar to 40. The bar's maximum
                    // comes from the layout.
                    txtPercent.text = mPlanList[position].pecentage.toString() + "%"

                    progressComplete.progress = mPlanList[position].pecentage
                    // A plan with no m_id updates only the header fields and makes no request.
                    if (mPlanList != null && mPlanList[position].m_id != null) {
                        if (CommonDetails.checkNetwork(requireContext())) {
                            (context as MainActivity).disableControls()

                            // Locks the spinner and button so a second selection cannot start
                            // another request. The stage callbacks unlock them.
                            spinner.isEnabled = false
                            spinner.isClickable = false
                            fabBtn.isEnabled = false
                            fabBtn.isClickable = false

                            // Each plan change starts with a fresh retry allowance.
                            priorityAPICount = 0
                            callPriorityAPI(mPlanList[position].m_id)
                        } else {
                            rlSpinner.visibility = View.GONE
                            recyclerStatus.visibility = View.VISIBLE
                            Snackbar.make(requireActivity().findViewById(android.R.id.content), requireContext().resources.getString(R.string.nointernet),
                                    Snackbar.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // Only the first event after this view was created is swallowed. Every later
                    // event, including choosing position 0 again, is handled.
                    isFirstTime = false
                }
            }
        }
        return view
    }

    /**
     * Called by the host through CallFinishListener to start the help tour.
     */
    override fun showHelpView() {
        showcaseMessageProfileInfo()
    }

    /**
     * Called by the host as well as by the stage callbacks. It unlocks the spinner and button,
     * then also turns row clicks back on through enableControls.
     */
    override fun enableView() {
        spinner.isEnabled = true
        spinner.isClickable = true
        fabBtn.isEnabled = true
        fabBtn.isClickable = true
        enableControls()
    }

    /**
     * Locks the spinner and button and stops stage rows from opening their dialog. The rows stay
     * visible.
     */
    private fun disableControls() {
        spinner.isEnabled = false
        spinner.isClickable = false
        fabBtn.isEnabled = false
        fabBtn.isClickable = false

        if (::recycleAdapter.isInitialized) {
            recycleAdapter.setClickEffect(false)
        }
    }

    /**
     * Reverses disableControls, including the rows' click flag when an adapter exists.
     */
    private fun enableControls() {
        spinner.isEnabled = true
        spinner.isClickable = true
        fabBtn.isEnabled = true
        fabBtn.isClickable = true

        if (::recycleAdapter.isInitialized) {
            recycleAdapter.setClickEffect(true)
        }
    }

    /**
     * Locks the host's and this fragment's controls, then posts the user id as a plain-text body.
     * It is called again from its own failure callback to retry.
     */
    private fun callPlanAPI() {
        (context as MainActivity).disableControls()

        spinner.isEnabled = false
        spinner.isClickable = false
        fabBtn.isEnabled = false
        fabBtn.isClickable = false

        val commonDetail: CommonDetails = CommonDetails()
        val m_user_id: String? = commonDetail.getUserId(requireContext())
        val mediaType: MediaType? = MediaType.parse("text/plain;charset=utf-8")
        // A new service instance is created for every call, including retries.
        val api = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val userIdBody = RequestBody.create(mediaType, m_user_id)

        api.getPlan(userIdBody).enqueue(object : Callback<ArrayList<PlanDetails>> {
            // Retrofit delivers callbacks on the main thread. A null context means the fragment
            // has detached, so every UI step is skipped.
            override fun onFailure(call: Call<ArrayList<PlanDetails>>?, t: Throwable?) {
                if (context == null) return
                // Retry up to three times before reporting a server problem
                planAPICount++
                if (planAPICount > 3) {
                    (context as MainActivity).enableControls()
                    // After the last retry, only the host's controls are unlocked here and the
                    // loader is hidden.
                    rlSpinner.visibility = View.GONE
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), requireContext().resources.getString(R.string.checkserver),
                            Snackbar.LENGTH_SHORT).show()
                } else {
                    // Retries only while a network is present. Losing it ends the retries with a
                    // no-internet message.
                    if (CommonDetails.checkNetwork(requireContext())) {
                        callPlanAPI()
                    } else {
                        (context as MainActivity).enableControls()
                        rlSpinner.visibility = View.GONE
                        Snackbar.make(requireActivity().findViewById(android.R.id.content), requireContext().resources.getString(R.string.nointernet),
                                Snackbar.LENGTH_SHORT).show()
                    }
                }
            }

            // Error HTTP codes also arrive here with a null body. The elvis turns that into an
            // empty list, which takes the empty-list branch.
            override fun onResponse(call: Call<ArrayList<PlanDetails>>?, response: Response<ArrayList<PlanDetails>>?) {
                if (context == null) return
                // A success clears the failure count, so a later failure gets three retries again.
                planAPICount = 0
                mPlanList = response!!.body() ?: ArrayList()

                // The header shows plan 0 until the user picks another plan.
                if (mPlanList != null && mPlanList.size > 0) {
                    txtProcess.text = mPlanList[0].planName
                    txtPercent.text = mPlanList[0].pecentage.toString() + "%"
                    progressComplete.progress = mPlanList[0].pecentage

                    // The stage request for plan 0 is started here, which is why the spinner's
                    // first selection event is ignored.
                    if (mPlanList[0].m_id != null) {
                        if (CommonDetails.checkNetwork(requireContext())) {
                            spinner.isEnabled = false
                            spinner.isClickable = false
                            fabBtn.isEnabled = false
                            fabBtn.isClickable = false

                            priorityAPICount = 0
                            callPriorityAPI(mPlanList[0].m_id)
                        } else {
                            rlSpinner.visibility = View.GONE
                            (context as MainActivity).enableControls()
                            enableView()
                            Snackbar.make(requireActivity().findViewById(android.R.id.content), requireContext().resources.getString(R.string.nointernet),
                                    Snackbar.LENGTH_SHORT).show()
                        }
                        // Set after the request has started. Setting it fires onItemSelected for
                        // position 0, which isFirstTime absorbs. It is set even when offline, so
                        // plans can still be browsed.
                        spinner.adapter = CustomArrayAdapter(requireContext(), R.layout.spinneradapter, mPlanList)
                    } else {
                        // No m_id on the first plan means no stages and no spinner adapter. Only
                        // the loader and the host's controls are reset.
                        rlSpinner.visibility = View.GONE
                        (context as MainActivity).enableControls()
                    }
                } else {
                    // An empty plan list hides the loader and unlocks the host's controls. No
                    // priority request is made and no spinner adapter is set.
                    rlSpinner.visibility = View.GONE
                    (context as MainActivity).enableControls()
                }
            }
        })
    }

    /**
     * Posts the user id and the plan's m_id as two plain-text bodies. A failure calls this again
     * with the same m_id.
     */
    private fun callPriorityAPI(m_id: String?) {

        val mediaType: MediaType? = MediaType.parse("text/plain;charset=utf-8")
        val api = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val userIdBody = RequestBody.create(mediaType, user_id)
        val mIdBody = RequestBody.create(mediaType, m_id)

        api.getPriority(userIdBody, mIdBody).enqueue(object : Callback<ArrayList<PriorityDetails>> {
            override fun onFailure(call: Call<ArrayList<PriorityDetails>>?, t: Throwable?) {
                // Same detach guard as the plan request.
                if (context == null) return
                // Retry up to three times before reporting a server problem
                priorityAPICount++
                if (priorityAPICount > 3) {
                    (context as MainActivity).enableControls()
                    // After four failures, every control is unlocked and the loader is hidden,
                    // leaving the previous rows in place.
                    spinner.isEnabled = true
                    spinner.isClickable = true
                    fabBtn.isEnabled = true
                    fabBtn.isClickable = true
                    rlSpinner.visibility = View.GONE
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), requireContext().resources.getString(R.string.checkserver),
                            Snackbar.LENGTH_SHORT).show()
                } else {
                    // Retries with the same plan id while online. Going offline unlocks everything
                    // through enableView instead.
                    if (CommonDetails.checkNetwork(requireContext())) {
                        callPriorityAPI(m_id)
                    } else {
                        (context as MainActivity).enableControls()
                        enableView()
                        rlSpinner.visibility = View.GONE
                        Snackbar.make(requireActivity().findViewById(android.R.id.content), requireContext().resources.getString(R.string.nointernet),
                                Snackbar.LENGTH_SHORT).show()
                    }
                }
            }

            // Hides the loader and unlocks the host, spinner and button before rebuilding the
            // list. A null body becomes an empty list, which shows no rows.
            override fun onResponse(call: Call<ArrayList<PriorityDetails>>?, response: Response<ArrayList<PriorityDetails>>?) {
                if (context == null) return
                rlSpinner.visibility = View.GONE
                mItemList = response!!.body() ?: ArrayList()
                priorityAPICount = 0
                (context as MainActivity).enableControls()
                spinner.isEnabled = true
                spinner.isClickable = true
                fabBtn.isEnabled = true
                fabBtn.isClickable = true

                // The country label is taken from the first stage only. An empty list or a null
                // country keeps the old text.
                if (mItemList != null && mItemList.size > 0 && mItemList[0].country != null) {
                    txtCountry.text = mItemList[0].country
                }

                // Makes the rows visible again after onItemSelected hid them.
                recyclerStatus.visibility = View.VISIBLE
                // A new adapter starts with clickable true, so a locked state on the previous
                // adapter does not carry over.
                recycleAdapter = CustomRecyclerAdapter(requireContext(), mItemList)
                recyclerStatus.adapter = recycleAdapter
            }
        })
    }

    /**
     * Looks up each row view once per holder. A null itemView throws at construction.
     */
    class CustomViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        val txtProcessName: TextView = itemView!!.findViewById(R.id.tvProcess)
        val txtPriorityNo: TextView = itemView!!.findViewById(R.id.tvStage)
        val ivStatus: ImageView = itemView!!.findViewById(R.id.iv_status)
        val rlView: RelativeLayout = itemView!!.findViewById(R.id.rlView)
        val border: MaterialTimelineView = itemView!!.findViewById(R.id.material_timeline_view)
        var borderLine: MaterialTimelineView = itemView!!.findViewById(R.id.material_timeline_lineview)
        val tvHead1: TextView = itemView!!.findViewById(R.id.tvHead1)
        val tvHead2: TextView = itemView!!.findViewById(R.id.tvHead2)
        val stageIcon: ImageView = itemView!!.findViewById(R.id.iv_icon)
    }

    /**
     * Binds each stage to a timeline row: connector position, status and stage-type icons, name,
     * order number, and a click that opens a dialog.
     */
    class CustomRecyclerAdapter : RecyclerView.Adapter<CustomViewHolder> {
        /**
         * Set only by the two-argument constructor. Binding or counting items on an adapter made
         * with the one-argument constructor throws UninitializedPropertyAccessException.
         */
        lateinit var mItemList: ArrayList<PriorityDetails>
        lateinit var mContext: Context
        /**
         * Assigned in onCreateViewHolder, which always runs for a holder before it is bound.
         */
        lateinit var typeface: Typeface
        /**
         * Read at click time, so setClickEffect affects rows already on screen without rebinding.
         */
        var clickable: Boolean = true

        /**
         * Sets no fields. Only the two-argument constructor below makes the adapter usable.
         */
        constructor(context: Context) {
        }

        constructor(
                context: Context,
                mItemList: ArrayList<PriorityDetails>
        ) : this(context) {
            this.mContext = context
            this.mItemList = mItemList
        }

        /**
         * Equals the stage list's size, so an empty response shows no rows.
         */
        override fun getItemCount(): Int {
            return mItemList.size
        }

        /**
         * The timeline shape depends on the row's place. For 3 stages, row 0 is FIRST, row 1 is
         * MIDDLE and row 2 is LAST with the connector hidden. A single stage is FIRST with its
         * connector hidden.
         */
        override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
            // Recycled holders may still have the connector GONE from a last row, so it is made
            // visible before the checks.
            holder.borderLine.visibility = View.VISIBLE

            if (position == 0) {
                holder.border.position = MaterialTimelineView.POSITION_FIRST
                if (position == mItemList.size - 1) {
                    holder.borderLine.visibility = View.GONE
                }
            } else if (position == mItemList.size - 1) {
                holder.border.position = MaterialTimelineView.POSITION_LAST
                holder.borderLine.visibility = View.GONE
            } else {
                holder.border.position = MaterialTimelineView.POSITION_MIDDLE
            }

            // Uses the typeface created when holders were made, shared by every holder of this
            // adapter.
            holder.txtProcessName.typeface = typeface
            holder.txtPriorityNo.typeface = typeface
            holder.tvHead1.typeface = typeface
            holder.tvHead2.typeface = typeface

            // Status "2" shows the finished drawable and "1" shows the active one. Any other
            // value, or null, shows pending.
            if (mItemList[position].status != null) {
                if (mItemList[position].status == "2")
                    holder.ivStatus.background = ContextCompat.getDrawable(mContext, R.drawable.finished)
                else if (mItemList[position].status == "1")
                    holder.ivStatus.background = ContextCompat.getDrawable(mContext, R.drawable.active)
                else
                    holder.ivStatus.background = ContextCompat.getDrawable(mContext, R.drawable.pending)
            } else {
                holder.ivStatus.background = ContextCompat.getDrawable(mContext, R.drawable.pending)
            }

            // Reset to the general icon first so a recycled holder never keeps the previous row's
            // icon.
            holder.stageIcon.background = ContextCompat.getDrawable(mContext, R.drawable.general)
            if (mItemList[position].stage_type != null) {
                // Matching ignores case. Other stage types show the layout's general icon.
                if (mItemList[position].stage_type.toLowerCase() == "file uploads") {
                    holder.stageIcon.background = ContextCompat.getDrawable(mContext, R.drawable.fileupload)
                } else if (mItemList[position].stage_type.toLowerCase() == "general") {
                    holder.stageIcon.background = ContextCompat.getDrawable(mContext, R.drawable.general)
                } else if (mItemList[position].stage_type.toLowerCase() == "payment") {
                    holder.stageIcon.background = ContextCompat.getDrawable(mContext, R.drawable.payment)
                }
            }

            // A null stage name or order leaves whatever text the holder already had.
            if (mItemList[position].stage_name != null) {
                holder.txtProcessName.text = mItemList[position].stage_name
            }

            if (mItemList[position].p_order != null) {
                holder.txtPriorityNo.text = mItemList[position].p_order
            }
            // Copies only description and stage_name into a fresh PriorityDetails for the dialog.
            // The position captured at bind time picks the item.
            holder.rlView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    if (clickable) {
                        val details: PriorityDetails = PriorityDetails()
                        details.description = mItemList[position].description
                        details.stage_name = mItemList[position].stage_name
                        CustomDialogView(mContext, details).show()
                    }
                }
            })
        }

        /**
         * Called from enableControls and disableControls to turn row clicks on or off.
         */
        fun setClickEffect(clickable: Boolean) {
            this.clickable = clickable
        }

        /**
         * Recreates the typeface from assets for every new holder. Each new one replaces the
         * shared field.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.priority_recycler_items, parent, false)
            typeface = Typeface.createFromAsset(mContext.assets, "Lato-Regular.ttf")
            return CustomViewHolder(v)
        }
    }

    /**
     * First tour step, pointing at the file number. Hiding it starts the status step.
     */
    fun showcaseMessageProfileInfo() {
        ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setTarget(ViewTarget(txtStreet))
                .hideOnTouchOutside()
                .setContentTitle(resources.getString(R.string.helpprofiletitle))
                .setContentText(resources.getString(R.string.helpprofilecontent))
                .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                    override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                        showcaseMessageStatus()
                    }
                }).build()
    }

    /**
     * Locks the spinner and button while the progress bar is highlighted, then unlocks them and
     * moves on to the plan step.
     */
    fun showcaseMessageStatus() {
        spinner.isEnabled = false
        spinner.isClickable = false
        fabBtn.isEnabled = false
        fabBtn.isClickable = false
        ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setTarget(ViewTarget(progressComplete))
                .hideOnTouchOutside()
                .setContentTitle(resources.getString(R.string.helpstatustitle))
                .setContentText(resources.getString(R.string.helpstatuscontent))
                .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                    override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                        spinner.isEnabled = true
                        spinner.isClickable = true
                        fabBtn.isEnabled = true
                        fabBtn.isClickable = true
                        showcaseMessagePlan()
                    }
                }).build()
    }

    /**
     * Highlights the plan header with the same lock and unlock around it, then moves on to the
     * stage-row step.
     */
    fun showcaseMessagePlan() {
        spinner.isEnabled = false
        spinner.isClickable = false
        fabBtn.isEnabled = false
        fabBtn.isClickable = false
        ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setTarget(ViewTarget(processHeader))
                .hideOnTouchOutside()
                .setContentTitle(resources.getString(R.string.helpplantitle))
                .setContentText(resources.getString(R.string.helpplancontent))
                .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                    override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                        spinner.isEnabled = true
                        spinner.isClickable = true
                        fabBtn.isEnabled = true
                        fabBtn.isClickable = true
                        showcaseMessageProcess()
                    }
                }).build()
    }

    /**
     * getChildAt(0) is the topmost laid-out row, which is not always adapter item 0 when the list
     * is scrolled.
     */
    fun showcaseMessageProcess() {
        // This needs at least one laid-out row in recyclerStatus. With none, the tour goes on to
        // its end.
        val rLayoutMain: RelativeLayout = recyclerStatus.getChildAt(0)?.findViewById(R.id.rlView) ?: return showcaseEnd()
        // The row's click is switched off during the highlight so a touch on it does not open the
        // stage dialog.
        rLayoutMain.isEnabled = false
        rLayoutMain.isClickable = false
        ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setTarget(ViewTarget(rLayoutMain))
                .hideOnTouchOutside()
                .setContentTitle(resources.getString(R.string.helpprocesstitle))
                .setContentText(resources.getString(R.string.helpprocesscontent))
                .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                    override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                        rLayoutMain.isEnabled = true
                        rLayoutMain.isClickable = true
                        showcaseEnd()
                    }
                }).build()
    }

    /**
     * Closing step with no target. On hide it locks the spinner, button and rows through
     * disableControls, then tells the host the tour is over. They stay locked until enableView is
     * called.
     */
    fun showcaseEnd() {
        ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseThemeLast)
                .hideOnTouchOutside()
                .setContentTitle(resources.getString(R.string.helpendtitle))
                .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                    override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                        disableControls()
                        (context as MainActivity).onShowHelpMessageViewFinish()
                    }
                }).build()
    }
}
