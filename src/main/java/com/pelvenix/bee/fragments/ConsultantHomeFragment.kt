/*
 * Shows the signed-in consultant's profile: the name, the file number (in the street field) and a
 * profile picture fetched over the network, all read through CommonDetails. The host must be
 * ConsultantActivity, because the code casts its context to that class to register itself as the
 * CallFinishListener and to switch fragments. The help tour runs in a fixed chain: showHelpView
 * opens a showcase on the file-number field, hiding that opens showcaseEnd, and hiding that tells
 * the activity the tour is finished.
 */
package com.pelvenix.bee.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener
import com.github.amlcurran.showcaseview.targets.ViewTarget
import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.customview.MovableButton
import com.pelvenix.bee.interfaces.CallFinishListener
import com.pelvenix.bee.model.CommonDetails

class ConsultantHomeFragment :Fragment(),CallFinishListener{


    private lateinit var txtName:TextView
    private lateinit var txtCountry:TextView
    private lateinit var txtStreet:TextView
    private lateinit var txtCountryCode:TextView
    private lateinit var fabBtn:MovableButton

    companion object {

        /**
         * The arguments Bundle stays empty, and this class reads no arguments.
         */
        fun newInstance(): ConsultantHomeFragment {
            val args = Bundle()
            val fragment = ConsultantHomeFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates with a null parent, so the XML root's layout params are not resolved against
        // the container.
        val viewLayout = View.inflate(context, R.layout.fragment_consultant_home, null)
        txtName = viewLayout.findViewById(R.id.txtName)
        txtCountry = viewLayout.findViewById(R.id.txtCountry)
        txtStreet = viewLayout.findViewById(R.id.txtStreet)
        txtCountryCode = viewLayout.findViewById(R.id.txtCountryCode)
        fabBtn = viewLayout.findViewById(R.id.fabBtn)
        fabBtn.visibility = View.GONE
        // The font is loaded from assets on every view creation; context!! throws if the fragment
        // is detached.
        val typeface: Typeface? = Typeface.createFromAsset(context!!.assets, "Lato-Regular.ttf")
        txtName.setTypeface(typeface)
        txtCountry.setTypeface(typeface)
        txtStreet.setTypeface(typeface)
        txtCountryCode.setTypeface(typeface)
        txtCountryCode.visibility = View.GONE
        val details = CommonDetails()
        txtName.setText(details.getUserName(context!!))

        // The street field holds the file number, not an address.
        txtStreet.setText(details.getFileNo(context!!))
        val imgProfile = viewLayout.findViewById<ImageView>(R.id.imgProfile)
        // Both disk and memory caching are off, so each view creation fetches the picture again
        // and a changed picture shows at once; the placeholder shows while it loads.
        Glide.with(context).load("https://app.example/uploads/images/"+details.getProfilePic(context!!))
            .fitCenter()
            .placeholder(R.drawable.placeholder)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(imgProfile)

        (context as ConsultantActivity).setCallFinishListener(this)
        // Swaps in SocialFragment with the "consultant" argument under the "social" tag.
        fabBtn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                (context as ConsultantActivity).replaceFragment(SocialFragment.newInstance("consultant"),"social")
            }

        })
        return viewLayout
    }

    override fun showHelpView() {
        showcaseMessageProfileInfo()
    }

    /**
     * First tour step, anchored on the file-number field; closing it by touching outside chains to
     * showcaseEnd.
     */
    fun showcaseMessageProfileInfo(){
        val target =
            ViewTarget(txtStreet)

        ShowcaseView.Builder(activity)
            .withMaterialShowcase()
            .setStyle(R.style.CustomShowcaseTheme)
            .setTarget(target)
            .hideOnTouchOutside()
            .setContentTitle(resources.getString(R.string.helpconsultprofiletitle))
            .setContentText(resources.getString(R.string.helpconsultprofilecontent))
            .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                    showcaseEnd()
                }
            })
            .build()

    }

    /**
     * Last tour step, with no target; hiding it returns control to the activity through
     * onShowHelpMessageViewFinish.
     */
    fun showcaseEnd() {
        ShowcaseView.Builder(activity)
            .withMaterialShowcase()
            .setStyle(R.style.CustomShowcaseThemeLast)
            .hideOnTouchOutside()
            .setContentTitle(resources.getString(R.string.helpendtitle))
            .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                    (context as ConsultantActivity).onShowHelpMessageViewFinish()
                }
            })
            .build()
    }

    /**
     * Required by CallFinishListener; this fragment has nothing to enable.
     */
    override fun enableView() {

    }
}
