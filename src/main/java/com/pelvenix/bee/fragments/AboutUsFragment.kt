/*
 * Builds a contact screen with a heading, HTML body text, two phone numbers, an email row and a
 * Facebook row, each styled with bold or regular fonts from the app's assets. The "role" argument
 * is read in onCreate, which the lifecycle runs before onCreateView, and on M and later it decides
 * which host activity's makeCall handles a phone tap. Below M the taps start ACTION_CALL intents
 * directly. The email tap opens a chooser, or shows a Snackbar when no app can send. The Facebook
 * tap tries the app's deep links, then falls back to web URLs, and any exception ends at a fixed
 * web page.
 */
package com.pelvenix.bee.fragments

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity

/**
 * Contact screen. role comes from the "role" argument and picks which host activity handles the
 * phone and landline calls on M and later.
 */
class AboutUsFragment: Fragment()
{
    /**
     * Only "user" and "consultant" change behaviour; any other value, including this empty
     * default, makes phone taps on M and later do nothing.
     */
    private var role = ""

    companion object {
        /**
         * The Bundle holds no "role" key, so role stays empty unless the caller adds one to
         * arguments before the fragment is created.
         */
        fun newInstance(): AboutUsFragment {
            val args = Bundle()
            val fragment = AboutUsFragment()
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
        val view = View.inflate(context, R.layout.fragment_aboutus,null)
        val tvAboutusHd= view.findViewById<TextView>(R.id.tv_aboutus_hd)
        val tvcontent = view.findViewById<TextView>(R.id.tv_content)
        val txtPhone = view.findViewById<TextView>(R.id.txtPhone)
        val txtLandPhone=view.findViewById<TextView>(R.id.txtLandPhone)
        val txtEmail = view.findViewById<TextView>(R.id.txtEmail)
        val rlEmail = view.findViewById<RelativeLayout>(R.id.rlEmail)

        val rlFacebook =view.findViewById<RelativeLayout>(R.id.rlFacebook)
        val txtFacebook =view.findViewById<TextView>(R.id.txtFacebook)

        // createFromAsset throws if the named font file is missing from assets, so these file
        // names must match the bundled fonts.
        val font = Typeface.createFromAsset(context!!.assets, "Lato-Bold.ttf")
        val regularFont = Typeface.createFromAsset(context!!.assets, "Lato-Regular.ttf")
        tvAboutusHd.typeface = font
        tvcontent.typeface = regularFont
        txtPhone.typeface=regularFont
        txtEmail.typeface = regularFont
        txtFacebook.typeface = regularFont
        txtLandPhone.typeface=regularFont
        // N and later parse a separate string resource with FROM_HTML_MODE_COMPACT, while older
        // versions parse another resource with the single-argument fromHtml, so both resources
        // need the same content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvcontent.text = Html.fromHtml(getString(R.string.aboutuscontentforn), Html.FROM_HTML_MODE_COMPACT)
        } else {
            tvcontent.text = Html.fromHtml(getString(R.string.aboutuscontent))
        }
        txtPhone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {


                // The context is cast to the host class chosen by role, which throws
                // ClassCastException if the fragment sits in a different activity; request code
                // 123 tells makeCall this is the mobile number, and the landline handler uses 124.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(role == "user") {
                        (context as MainActivity).makeCall(123)
                    } else if(role == "consultant") {
                        (context as ConsultantActivity).makeCall(123)
                    }
                } else {
                    // ACTION_CALL dials without confirmation and needs the CALL_PHONE permission,
                    // which below M is granted at install time.
                    val callIntent = Intent(Intent.ACTION_CALL)
                    callIntent.data = Uri.parse("tel:"+"09000000001")
                    startActivity(callIntent)
                }
            }

        })
        txtLandPhone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(role == "user") {
                        (context as MainActivity).makeCall(124)
                    } else if(role == "consultant") {
                        (context as ConsultantActivity).makeCall(124)
                    }
                } else {
                    val callIntent = Intent(Intent.ACTION_CALL)
                    callIntent.data = Uri.parse("tel:"+"09000000002")
                    startActivity(callIntent)
                }
            }

        })

        rlEmail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // EXTRA_EMAIL expects a String array, hence the one-element addressee array.
                val email = resources.getString(R.string.contactemail)
                var addressee = arrayOf(email)
                val packageManager=activity!!.packageManager
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.data = Uri.parse("mailto:")
                    intent.putExtra(Intent.EXTRA_EMAIL, addressee)
                    intent.type = "text/plain"
                // resolveActivity guards the chooser; when no app handles ACTION_SEND, a Snackbar
                // is shown on the activity's content view instead.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(Intent.createChooser(intent, "Send email with"))
                } else {
                    val view = activity!!.findViewById<View>(android.R.id.content)
                    Snackbar.make(view, resources.getString(R.string.noapp), Snackbar.LENGTH_SHORT).show()
                }
            }
        })


            rlFacebook.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                     // getOpenFacebookIntent returns nothing and starts the activity itself.
                     getOpenFacebookIntent(context!!)
                }

            })


        return view
    }


    private fun getOpenFacebookIntent(context: Context)
    {
        try {
            if (checkFbInstalled()) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("fb://page/" + "100000000000001")
                if (context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size == 0) {
                    intent.data = Uri.parse("https://www.facebook.com/pages/" + "100000000000001")
                }
                startActivity(intent)
            } else {
                val facebookUrl = "https://www.facebook.com/pages/100000000000001"
                val facebookIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("fb://facewebmodal/f?href=$facebookUrl")
                }
                startActivity(facebookIntent)
            }


        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/")))
        }
    }
    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
     * return means it is installed.
     */
    fun checkFbInstalled(): Boolean {
        val packageManager = context!!.packageManager

        try {
            packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES)
        } catch (e: PackageManager.NameNotFoundException) {
            return false

        }
        return true
    }


    /**
     * Same check as checkFbInstalled against a different package name.
     */
    fun checkFbLiteInstalled(): Boolean {
        val packageManager = context!!.packageManager

        try {
            packageManager.getPackageInfo("com.facebook.lite", PackageManager.GET_ACTIVITIES)
        } catch (e: PackageManager.NameNotFoundException) {
            return false

        }
        return true
    }
    private fun openLinkedIn() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("linkedin://you"))
        val manager = context!!.packageManager
        val apps = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        startActivity(if (apps.isEmpty()) Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/profile/view?id=you")) else intent)
    }



}
