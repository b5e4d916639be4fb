/*
 * Hosts the signed-in user's main screen: a right-hand navigation drawer and a header bar of chat,
 * message and notification buttons that swap fragments into one container, each swap pushed onto
 * the back stack. After the first-run guided tour, or straight from onCreate once install status
 * is set, it starts a polling chain. The chain runs notification count, then chat users, then
 * message count, and then asks mHandler to rerun the counts plus a login re-check about 5 s later.
 * Polling ends once stopRun is set by onDestroy, logout or a rejected re-login. The "classname"
 * intent extra, read in onPostResume, picks which screen to open.
 */
package com.pelvenix.bee.activities

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.annotation.VisibleForTesting
import android.support.design.widget.NavigationView
import android.support.test.espresso.IdlingResource
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener
import com.github.amlcurran.showcaseview.targets.ViewTarget
import com.nex3z.notificationbadge.NotificationBadge
import com.pelvenix.bee.R
import com.pelvenix.bee.customview.CredentialChangeDialogView
import com.pelvenix.bee.customview.CustomTypefaceSpan
import com.pelvenix.bee.customview.MandatoryMessageDialogView
import com.pelvenix.bee.fragments.AboutUsFragment
import com.pelvenix.bee.fragments.ApplicationStatusFragment
import com.pelvenix.bee.fragments.ChatFragment
import com.pelvenix.bee.fragments.HomeFragment
import com.pelvenix.bee.fragments.MessageMainFragment
import com.pelvenix.bee.fragments.NotificationFragment
import com.pelvenix.bee.fragments.PaymentFragment
import com.pelvenix.bee.fragments.ProfileFragment
import com.pelvenix.bee.idling.SimpleIdlingResources
import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.interfaces.CallFinishListener
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.ChatUsersAPIResult
import com.pelvenix.bee.model.ChatUsersParcel
import com.pelvenix.bee.model.CommonAPIDetails
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.LoginDetails

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives drawer item clicks as its own NavigationView listener; most view fields are bound once
 * in onCreate and then dereferenced with !!, so they must not be touched before onCreate runs.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set by callLogout so that a login re-check still in flight does not pop the credential
     * dialog while the user is leaving.
     */
    var isLogout = false
    private var imgNotification: ImageView? = null
    private var imgMessage: ImageView? = null
    private var drawer: DrawerLayout? = null
    private var rlNotification: RelativeLayout? = null
    private var rlMessage: RelativeLayout? = null
    private var navigationView: NavigationView? = null
    private var badge: NotificationBadge? = null
    private var messagebadge: NotificationBadge? = null
    /**
     * Always this activity once onCreate has run; every API helper reads it with !!, so none may
     * be called earlier.
     */
    private var context: Context? = null
    /**
     * Holds the "classname" extra that picks the screen opened in onPostResume; the header click
     * handlers store "FirebaseHome" back into the intent, which later only clears drawer checks.
     */
    private var class_name = ""
    private var rlNavMenu: RelativeLayout? = null
    private var imgLeftHeader: ImageView? = null
    /**
     * eventTime of the last back press that navigated rather than asked to exit; compared against
     * the next press's downTime in onKeyDown.
     */
    private var back_pressed: Long = 0
    /**
     * Window in milliseconds within which a second back press opens the exit dialog instead of
     * navigating.
     */
    private val TIME_DELAY = 2000
    /**
     * Lets the mandatory-message dialog open at most once per polling start: callMessageCountAPI
     * clears it when it shows the dialog, and a "MandatoryMessage" launch clears it so the dialog
     * is not shown again.
     */
    private var countAPICallFirstTime = true
    private var rlLogo: RelativeLayout? = null
    /**
     * Message what == 0 is the only signal it acts on, and it reschedules runnable 5000 ms later;
     * each API chain ends by sending that message.
     */
    private var mHandler: Handler? = null
    /**
     * Once true, runnable neither calls the APIs nor reschedules itself. It is set by onDestroy,
     * callLogout and a non-200 login re-check, and nothing in this class clears it.
     */
    private var stopRun = false
    /**
     * Created lazily by getIdling only, so tests that never call it leave this null and the API
     * helpers skip the idle toggles.
     */
    private var mIdlingResource: SimpleIdlingResources? = null
    private var rlChat: RelativeLayout? = null
    private var imgChat: ImageView? = null
    /**
     * Registered by another component through setCallFinishListener; enableView is called after
     * the first-run chain finishes, and showHelpView after the last showcase. The latter uses !!,
     * so it must be set before the tour ends.
     */
    private var mCallListener: CallFinishListener? = null
    private var progressSide: ProgressBar? = null
    private var chatBadge: NotificationBadge? = null
    /**
     * Chat partners from the last non-empty chat-users response; the chat button and a
     * "FirebaseUserChat" launch both open a ChatFragment for element 0 only.
     */
    private var mChatUsersParcel: ArrayList<ChatUsersParcel> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        isLogout = false
        // Handler built on the main thread's looper (onCreate runs there), so runnable and its API
        // calls start on the UI thread.
        mHandler = Handler(
                Handler.Callback { msg ->
                    if (msg.what == 0) {
                        mHandler!!.postDelayed(runnable, 5000)
                    }
                    true
                })
        drawer = findViewById(R.id.drawer_layout)
        imgNotification = findViewById(R.id.imgNotification)
        imgMessage = findViewById(R.id.imgMessage)
        rlNotification = findViewById(R.id.rlNotification)
        rlMessage = findViewById(R.id.rlMessage)
        navigationView = findViewById(R.id.nav_view)
        badge = findViewById(R.id.badge)
        messagebadge = findViewById(R.id.messagebadge)
        rlNavMenu = findViewById(R.id.rlNavMenu)
        imgLeftHeader = findViewById(R.id.imgLogo)
        rlLogo = findViewById(R.id.rlLogo)
        progressSide = findViewById(R.id.progressSide)
        rlChat = findViewById(R.id.rlChat)
        imgChat = findViewById(R.id.imgChat)
        chatBadge = findViewById(R.id.chatbadge)
        context = this
        // Walks top-level items and one level of submenus, re-titling each with the Lato span;
        // deeper nesting is not visited.
        val menuCompat = navigationView!!.menu
        val count = menuCompat.size()
        for (i in 0 until count) {
            val menuItem = menuCompat.getItem(i)
            val subMenu = menuItem.subMenu
            if (subMenu != null && subMenu.size() > 0) {
                for (j in 0 until subMenu.size()) {
                    val subMenuItem = subMenu.getItem(j)
                    applyFontToMenuItem(subMenuItem)
                }
            }
            applyFontToMenuItem(menuItem)
        }
        val status = navigationView!!.menu.findItem(R.id.nav_status)
        val loginType = CommonDetails().getLoginType(context!!)
        // The status drawer entry is shown only when the stored login type is exactly "b" or "s";
        // any other value, including empty, hides it.
        if (loginType == "b" || loginType == "s") {
            status.isVisible = true
        } else {
            status.isVisible = false
        }
        val tvVersion = findViewById<TextView>(R.id.tv_version)

        //Custom Font
        val fontSource = Typeface.createFromAsset(assets, "Lato-Regular.ttf")
        val headerview = navigationView!!.getHeaderView(0)
        val txtConsultancy = headerview.findViewById<TextView>(R.id.txtConsultancyHd)
        txtConsultancy.typeface = fontSource
        val txtName = headerview.findViewById<TextView>(R.id.txtNameHd)
        txtName.typeface = fontSource

        val txtConsultancyShow = headerview.findViewById<TextView>(R.id.txtConsultancy)
        txtConsultancyShow.typeface = fontSource
        val txtNameShow = headerview.findViewById<TextView>(R.id.txtName)
        txtNameShow.typeface = fontSource
        tvVersion.typeface = fontSource
        val details = CommonDetails()
        val headerTitle = headerview.findViewById<TextView>(R.id.txtName)
        headerTitle.text = details.getUserName(context!!)
        val consultancyTitle = headerview.findViewById<TextView>(R.id.txtConsultancy)
        consultancyTitle.text = details.getConsultant(context!!)
        // Home is placed first so the container is never empty, even when the first-run tour runs
        // instead of polling.
        replaceFragment(HomeFragment.newInstance(), "UserHome")
        // An install status of true means the tour already ran, so polling starts at once.
        // Otherwise the header is locked and the chat, message and notification tour begins.
        // Polling then waits for onShowHelpMessageViewFinish.
        if (details.getInstallStatus(context!!)) {
            countAPICallFirstTime = true
            callNotificationCountAPI()
        } else {
            disableControls()
            showcaseChat()
        }
        try {
            // Reads this app's own versionName from the package manager; the NameNotFoundException
            // branch only logs, leaving the footer text as the layout set it.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            tvVersion.text = "Version: $version"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // The drawer is anchored on the right, so the menu button toggles the RIGHT gravity drawer
        // rather than the default start side.
        rlNavMenu!!.setOnClickListener {
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
            if (drawer!!.isDrawerOpen(Gravity.RIGHT)) {
                drawer!!.closeDrawer(Gravity.RIGHT)
            } else {
                drawer!!.openDrawer(Gravity.RIGHT)
            }
        }
        // Logo and left header image behave the same: they reset all three header icons to their
        // idle drawables, clear drawer checks and return to home.
        rlLogo!!.setOnClickListener { v ->
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite)
            unCheckMenu()
            val fragment = HomeFragment.newInstance()
            replaceFragment(fragment, "UserHome")
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
        }
        imgLeftHeader!!.setOnClickListener { v ->
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite)
            unCheckMenu()
            val fragment = HomeFragment.newInstance()
            replaceFragment(fragment, "UserHome")
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
        }
        // Highlights chat and opens a chat with the first stored partner; with no partners loaded
        // yet, only the icons and drawer checks change and the current fragment stays.
        rlChat!!.setOnClickListener { v ->
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatblue)
            unCheckMenu()
            if (mChatUsersParcel != null && mChatUsersParcel.size > 0) {
                val parcel = mChatUsersParcel[0]
                val fragment = ChatFragment.newInstance(parcel, "user")
                replaceFragment(fragment, "Chat")
            }
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
        }
        // Each header button repaints all three icons so exactly one shows its selected (blue)
        // drawable, then clears drawer checks because the new screen is not a drawer item.
        rlNotification!!.setOnClickListener { v ->
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationblue)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite)
            unCheckMenu()
            val fragment = NotificationFragment.newInstance()
            replaceFragment(fragment, "Notification")
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
        }
        // Opens the message screen on tab 0 in "user" role.
        rlMessage!!.setOnClickListener { v ->
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelopeblue)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite)
            unCheckMenu()
            val fragment = MessageMainFragment.newInstance(0, "user")
            replaceFragment(fragment, "MessageMain")
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
        }
        navigationView!!.setNavigationItemSelectedListener(this)
    }

    /**
     * Setting stopRun first keeps a callback already on the main queue from rescheduling, and
     * removeCallbacks drops any pending 5 s post.
     */
    override fun onDestroy() {
        stopRun = true
        if (mHandler != null) {
            mHandler!!.removeCallbacks(runnable)
        }
        super.onDestroy()
    }

    /**
     * A back press while the END drawer is open only closes the drawer; otherwise the default back
     * handling pops the fragment back stack.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each fragment branch resets the header icons to idle, replaces the container, and the drawer
     * is closed after any item, including share and logout.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId
        val fragment: Fragment
        if (id == R.id.nav_profile) {
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite)
            fragment = ProfileFragment.newInstance()
            replaceFragment(fragment, "Profile")
        } else if (id == R.id.nav_payment) {
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite)
            fragment = PaymentFragment.newInstance()
            replaceFragment(fragment, "Payment")
        } else if (id == R.id.nav_status) {
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope)
            // The status screen receives role "user" in its arguments; unlike the other branches,
            // the chat icon is left as it was.
            fragment = ApplicationStatusFragment.newInstance()
            val messageBundle = Bundle()
            messageBundle.putString("role", "user")
            fragment.arguments = messageBundle
            replaceFragment(fragment, "ApplicationStatus")
        } else if (id == R.id.nav_aboutus) {
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite)
            fragment = AboutUsFragment.newInstance()
            val aboutBundle = Bundle()
            aboutBundle.putString("role", "user")
            fragment.arguments = aboutBundle
            replaceFragment(fragment, "AboutUs")
        } else if (id == R.id.nav_share) {
            try {
                // Builds a plain-text share of the app's store page, using this package name, and
                // shows a chooser; any exception while starting it is swallowed so the drawer
                // still closes.
                val i = Intent(Intent.ACTION_SEND)
                i.type = "text/plain"
                i.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_full))
                i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context!!.packageName + "\n\n")
                startActivity(Intent.createChooser(i, "Choose app to share with"))
            } catch (e: Exception) {
            }
        } else if (id == R.id.nav_logout) {
            callLogout()
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.END)
        return true
    }

    /**
     * Replace plus addToBackStack with the same tag: back pops restore the previous fragment, and
     * the tag is what onKeyDown's findFragmentByTag looks up. The commit is asynchronous, so the
     * new fragment is not yet found right after this returns.
     */
    fun replaceFragment(fragment: Fragment, tagName: String) {
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.container, fragment, tagName)
        ft.addToBackStack(tagName)
        ft.commit()
    }

    /**
     * Stores a single listener; a later call replaces the earlier one.
     */
    fun setCallFinishListener(mListener: CallFinishListener) {
        mCallListener = mListener
    }

    /**
     * Handles back only while the drawer is closed; with it open the key falls through to the
     * default handling, which closes it via onBackPressed. Example: press at downTime 10000 with
     * back_pressed 0 navigates and records 10000, then a press at 11500 (1500 < 2000) opens the
     * exit dialog instead.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && !drawer!!.isDrawerOpen(GravityCompat.END)) {
            // Acting on ACTION_DOWN and returning true consumes the press so the default
            // back-stack pop does not also run.
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                if (event.downTime - back_pressed < TIME_DELAY) {
                    loadAlertDialog(R.string.exit, R.string.exitmessage)
                } else {
                    // The tags "Reply", "SendReply" and "Compose" come from replaceFragment calls
                    // made elsewhere; a visible outbox reply returns to tab 1, and the inbox reply
                    // and compose screens return to tab 0.
                    val fragmentInboxDetails = supportFragmentManager.findFragmentByTag("Reply")
                    val fragmentOutboxDetails = supportFragmentManager.findFragmentByTag("SendReply")
                    val fragmentCompose = supportFragmentManager.findFragmentByTag("Compose")
                    if (fragmentInboxDetails != null && fragmentInboxDetails.isVisible()) {
                        val fragment = MessageMainFragment.newInstance(0, "user")
                        replaceFragment(fragment, "MessageMain")
                    } else if (fragmentOutboxDetails != null && fragmentOutboxDetails.isVisible()) {
                        val fragment = MessageMainFragment.newInstance(1, "user")
                        replaceFragment(fragment, "MessageMain")
                    } else if (fragmentCompose != null && fragmentCompose.isVisible()) {
                        val fragment = MessageMainFragment.newInstance(0, "user")
                        replaceFragment(fragment, "MessageMain")
                    } else {
                        imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
                        imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope)
                        imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite)
                        val fragment = HomeFragment.newInstance()
                        replaceFragment(fragment, "UserHome")
                    }
                    unCheckMenu()
                    // Only a navigating press updates the timestamp, so the exit dialog never
                    // resets the window.
                    back_pressed = event.eventTime
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Replaces the stored intent so onPostResume, which runs after this, reads the new launch's
     * "classname" extra rather than the original one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        class_name = intent!!.getStringExtra("classname") ?: ""
    }

    /**
     * Routes by the "classname" extra once per delivery: after the branch runs, both the field and
     * the extra are cleared, so a plain resume with no new intent does nothing.
     */
    override fun onPostResume() {
        super.onPostResume()
        val extras = intent.extras
        if (extras != null && extras.containsKey("classname")) {
            class_name = extras.getString("classname")
        }
        // A "FirebaseUserChat" launch opens the first chat partner if one is loaded, otherwise
        // falls back to home so the container still changes.
        if (class_name == "FirebaseUserChat") {
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatblue)
            unCheckMenu()
            if (mChatUsersParcel != null && mChatUsersParcel.size > 0) {
                val parcel = mChatUsersParcel[0]
                val fragment = ChatFragment.newInstance(parcel, "user")
                replaceFragment(fragment, "Chat")
            } else {
                val fragment = HomeFragment.newInstance()
                replaceFragment(fragment, "UserHome")
            }
        } else if (class_name == "FirebaseMail") {
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelopeblue)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite)
            unCheckMenu()
            val fragment = MessageMainFragment.newInstance(0, "user")
            replaceFragment(fragment, "MessageMain")
        } else if (class_name == "MandatoryMessage") {
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelopeblue)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite)
            unCheckMenu()
            val fragment = MessageMainFragment.newInstance(0, "user")
            replaceFragment(fragment, "MessageMain")
            countAPICallFirstTime = false
        } else if (class_name == "FirebaseNotification") {
            imgNotification!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.notificationblue)
            imgMessage!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope)
            imgChat!!.background = ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite)
            unCheckMenu()
            val fragment = NotificationFragment.newInstance()
            replaceFragment(fragment, "Notification")
        } else if (class_name == "FirebaseHome") {
            unCheckMenu()
        }
        class_name = ""
        intent.removeExtra("classname")
    }

    /**
     * One polling tick: with network it restarts the three-call chain and the login re-check, and
     * the chain's last call schedules the next tick. Without network it only reschedules, retrying
     * every 5 s until the network returns or stopRun is set.
     */
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            if (!stopRun && CommonDetails.checkNetwork(this@MainActivity)) {
                callNotificationCountAPI()
                callLoginAPI()
            } else if (!stopRun) {
                mHandler!!.sendEmptyMessage(0)
            }
        }
    }

    /**
     * Clears the checked state of top-level drawer items only; submenu items keep theirs.
     */
    private fun unCheckMenu() {
        for (i in 0 until navigationView!!.menu.size()) {
            navigationView!!.menu.getItem(i).isChecked = false
        }
    }

    /**
     * Wraps the whole title, index 0 to its length, in a typeface span; inclusive-inclusive flags
     * extend the span to text later inserted at either end. The font is reloaded from assets on
     * every call.
     */
    private fun applyFontToMenuItem(mi: MenuItem) {
        val tf =
                Typeface.createFromAsset(assets, "Lato-Regular.ttf")
        val newTitle = SpannableString(mi.title)
        newTitle.setSpan(
                CustomTypefaceSpan("", tf), 0, newTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        mi.title = newTitle
    }

    /**
     * First link of the chain. Whether the request succeeds or fails, callChatUsersAPI runs next,
     * so a failed count never stops polling. The idling resource is marked busy before the request
     * and idle in onResponse.
     */
    private fun callNotificationCountAPI() {
        if (mIdlingResource != null) {
            mIdlingResource!!.setIdleState(false)
        }
        val details = CommonDetails()
        val USER_ID = details.getUserId(context!!)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val api = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val userIdValue = RequestBody.create(mediaType, USER_ID)
        val call = api.getNotificationCount(userIdValue)
        call.enqueue(object : Callback<CommonAPIDetails> {
            override fun onFailure(call: Call<CommonAPIDetails>?, t: Throwable?) {
                callChatUsersAPI()
            }

            override fun onResponse(call: Call<CommonAPIDetails>?, response: Response<CommonAPIDetails>?) {
                val info = response!!.body()
                callChatUsersAPI()
                if (mIdlingResource != null) {
                    mIdlingResource!!.setIdleState(true)
                }
                // A null body or null count leaves the badge as it was. "0" hides it, and any
                // other value is parsed as a decimal integer for the badge, e.g. "7" shows 7.
                if (info == null || info.notification_count == null) {
                } else {
                    if (info.notification_count != "0") {
                        badge!!.visibility = View.VISIBLE
                        badge!!.setNumber(Integer.parseInt(info.notification_count))
                    } else {
                        badge!!.visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * Last link of the chain. Both callbacks hide the side progress bar and send message 0 to
     * schedule the next tick. On the first run they also enable the listener's views and set
     * install status to true, so onCreate polls at once on later launches.
     */
    private fun callMessageCountAPI() {
        val details = CommonDetails()
        val USER_ID = details.getUserId(context!!)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val api = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val userIdValue = RequestBody.create(mediaType, USER_ID)
        val call = api.getMessageCount(userIdValue)
        call.enqueue(object : Callback<CommonAPIDetails> {
            override fun onResponse(call: Call<CommonAPIDetails>?, response: Response<CommonAPIDetails>?) {
                val info = response!!.body()
                progressSide!!.visibility = View.GONE
                if (!details.getInstallStatus(context!!)) {
                    if (mCallListener != null) {
                        mCallListener!!.enableView()
                    }
                    details.setInstallStatusInPreference(context!!, true)
                }
                mHandler!!.sendEmptyMessage(0)
                // A null body or null count leaves the message badge unchanged. A nonzero count
                // opens the mandatory-message dialog at most once per polling start, skipped if
                // the activity is already destroyed. It then shows the count parsed as a decimal
                // integer.
                if (info == null || info.message_count == null) {
                } else {
                    if (info.message_count != "0") {
                        if (countAPICallFirstTime && !isDestroyed) {
                            countAPICallFirstTime = false
                            val dialogview = MandatoryMessageDialogView(context!!, info.message_count)
                            dialogview.show()
                        }
                        messagebadge!!.visibility = View.VISIBLE
                        messagebadge!!.setNumber(Integer.parseInt(info.message_count))
                    } else {
                        messagebadge!!.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<CommonAPIDetails>?, t: Throwable?) {
                progressSide!!.visibility = View.GONE
                mHandler!!.sendEmptyMessage(0)
                if (!details.getInstallStatus(context!!)) {
                    if (mCallListener != null) {
                        mCallListener!!.enableView()
                    }
                    details.setInstallStatusInPreference(context!!, true)
                }
            }
        })
    }

    /**
     * Middle link, sent to the chat base URL rather than the main one; either callback goes on to
     * callMessageCountAPI, so the chain always completes.
     */
    private fun callChatUsersAPI() {
        val details = CommonDetails()
        val USER_ID = details.getUserId(context!!)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val api = BaseAPIUrl().getChatBaseUrl().create(APIInterface::class.java)
        val userIdValue = RequestBody.create(mediaType, USER_ID)
        val call = api.getChatUsers(userIdValue)
        call.enqueue(object : Callback<ChatUsersAPIResult> {
            override fun onFailure(call: Call<ChatUsersAPIResult>?, t: Throwable?) {
                callMessageCountAPI()
            }

            override fun onResponse(call: Call<ChatUsersAPIResult>?, response: Response<ChatUsersAPIResult>?) {
                val info = response!!.body()
                if (info != null) {
                    val results = info.chatObject
                    if (results != null) {
                        val users = results.userList
                        // The stored list is rebuilt only for a non-empty user list; a null or
                        // empty list keeps the previous partners and chat badge. Each count must
                        // be a decimal integer string, and the badge shows their sum, e.g. "2",
                        // "0", "3" gives 5.
                        if (users != null && users.size > 0) {
                            mChatUsersParcel.clear()
                            var unReadMsg = 0
                            for (user in users) {
                                unReadMsg += Integer.parseInt(user.count)
                                val parcel = ChatUsersParcel()
                                parcel.count = user.count
                                parcel.fname = user.fname
                                parcel.lname = user.lname
                                parcel.id = user.id
                                parcel.image = user.image
                                parcel.status = user.status
                                parcel.file_code = user.file_code
                                mChatUsersParcel.add(parcel)
                            }
                            if (unReadMsg != 0) {
                                chatBadge!!.visibility = View.VISIBLE
                                chatBadge!!.setNumber(unReadMsg)
                            } else {
                                chatBadge!!.visibility = View.GONE
                            }
                        }
                    }
                }
                callMessageCountAPI()
            }
        })
    }

    /**
     * Fire-and-forget request with the stored device id; both callbacks ignore the result, so
     * logout proceeds without waiting for it.
     */
    private fun unregisterDeviceIdAPI() {
        val FIREBASE_ID = CommonDetails().getDeviceId(this)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val api = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val firebaseId = RequestBody.create(mediaType, FIREBASE_ID)
        val call = api.unRegisterDevice(firebaseId)
        call.enqueue(object : Callback<CommonAPIDetails> {
            override fun onResponse(call: Call<CommonAPIDetails>?, response: Response<CommonAPIDetails>?) {
            }

            override fun onFailure(call: Call<CommonAPIDetails>?, t: Throwable?) {
            }
        })
    }

    /**
     * Each view is null-checked, so this is harmless before onCreate binds them; it undoes
     * disableControls.
     */
    fun enableControls() {
        if (rlMessage != null) {
            rlMessage!!.isEnabled = true
            rlMessage!!.isClickable = true
        }
        if (rlNotification != null) {
            rlNotification!!.isEnabled = true
            rlNotification!!.isClickable = true
        }
        if (rlLogo != null) {
            rlLogo!!.isEnabled = true
            rlLogo!!.isClickable = true
        }
        if (imgLeftHeader != null) {
            imgLeftHeader!!.isEnabled = true
            imgLeftHeader!!.isClickable = true
        }
        if (rlNavMenu != null) {
            rlNavMenu!!.isEnabled = true
            rlNavMenu!!.isClickable = true
        }
        if (rlChat != null) {
            rlChat!!.isEnabled = true
            rlChat!!.isClickable = true
        }
    }

    /**
     * Locks the header buttons and drawer toggle during the first-run tour; it dereferences each
     * view with !!, so it may only run after onCreate binds them.
     */
    fun disableControls() {
        rlMessage!!.isEnabled = false
        rlMessage!!.isClickable = false
        rlNotification!!.isEnabled = false
        rlNotification!!.isClickable = false
        rlLogo!!.isEnabled = false
        rlLogo!!.isClickable = false
        imgLeftHeader!!.isEnabled = false
        imgLeftHeader!!.isClickable = false
        rlNavMenu!!.isEnabled = false
        rlNavMenu!!.isClickable = false
        rlChat!!.isEnabled = false
        rlChat!!.isClickable = false
    }

    /**
     * Uses the Material alert theme on Lollipop and later and the default theme below it. The
     * dialog cannot be cancelled by tapping outside; OK finishes every activity in this task's
     * affinity, and No only dismisses.
     */
    private fun loadAlertDialog(titleString: Int, bodyMessage: Int) {
        val builder: AlertDialog.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = AlertDialog.Builder(this@MainActivity, android.R.style.Theme_Material_Dialog_Alert)
        } else {
            builder = AlertDialog.Builder(this@MainActivity)
        }
        builder.setTitle(titleString)
            .setMessage(bodyMessage)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog, which ->
                finishAffinity()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.no) { dialog, which -> dialog.dismiss() }
            .setIcon(android.R.drawable.ic_dialog_alert).show()
    }

    //This method is for showcase chat details
    fun showcaseChat() {
        // First step of the tour, aimed at the chat button; a touch outside hides it, and hiding
        // it starts the message step.
        ShowcaseView.Builder(this).withMaterialShowcase()
            .setStyle(R.style.CustomShowcaseTheme)
            .setTarget(ViewTarget(rlChat!!))
            .hideOnTouchOutside()
            .setContentTitle(resources.getString(R.string.helpchattitle))
            .setContentText(resources.getString(R.string.helpuserchatcontent))
            .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                    showcaseMessage()
                }
            })
            .build()
    }

    //This method is for showcase Message details
    fun showcaseMessage() {
        // Second step, aimed at the message button; hiding it starts the notification step.
        ShowcaseView.Builder(this).withMaterialShowcase()
            .setStyle(R.style.CustomShowcaseTheme)
            .setTarget(ViewTarget(rlMessage!!))
            .hideOnTouchOutside()
            .setContentTitle(resources.getString(R.string.helpmsgtitle))
            .setContentText(resources.getString(R.string.helpmsgcontent))
            .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                    showcaseNotification()
                }
            })
            .build()
    }

    //This method is for showcase notification details
    fun showcaseNotification() {
        // Final step; hiding it hands control to mCallListener.showHelpView, which must already be
        // registered.
        ShowcaseView.Builder(this).withMaterialShowcase()
            .setStyle(R.style.CustomShowcaseTheme)
            .setTarget(ViewTarget(rlNotification!!))
            .hideOnTouchOutside()
            .setContentTitle(resources.getString(R.string.helpnotiftitle))
            .setContentText(resources.getString(R.string.helpnotifcontent))
            .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                    mCallListener!!.showHelpView()
                }
            })
            .build()
    }

    /**
     * Starts polling once the help view is done: shows the side progress bar, which
     * callMessageCountAPI later hides, and re-arms the one-time mandatory-message dialog.
     */
    fun onShowHelpMessageViewFinish() {
        progressSide!!.visibility = View.VISIBLE
        countAPICallFirstTime = true
        callNotificationCountAPI()
    }

    /**
     * The callId doubles as the permission request code, so onRequestPermissionsResult can resume
     * the same call. With permission already granted, 123 starts the mobile call and 124 the
     * landline call, and any other id does nothing.
     */
    fun makeCall(callId: Int) {
        val PERMISSIONS_REQUIRED = arrayOf<String>(Manifest.permission.CALL_PHONE)
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED, callId)
        } else {
            when (callId) {
                123 -> startMakingMobCall()
                124 -> startMakingLandLineCall()
            }
        }
    }

    /**
     * Only the first result is checked because makeCall requests a single permission; a denial or
     * an empty result (a cancelled request) places no call.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only place the call once the call permission has been granted
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return
        }
        when (requestCode) {
            123 -> startMakingMobCall()
            124 -> startMakingLandLineCall()
        }
    }

    /**
     * ACTION_CALL dials without further user confirmation and needs CALL_PHONE, which makeCall
     * checks before reaching here.
     */
    fun startMakingMobCall() {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:01234567890")
        startActivity(callIntent)
    }

    fun startMakingLandLineCall() {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:01234567891")
        startActivity(callIntent)
    }

    /**
     * Sets isLogout and stopRun first so in-flight callbacks neither reschedule polling nor show
     * the credential dialog. It unregisters the device only when online, wipes the stored
     * preferences and starts the login screen in a fresh task.
     */
    fun callLogout() {
        isLogout = true
        stopRun = true
        if (CommonDetails.checkNetwork(context!!)) {
            unregisterDeviceIdAPI()
        }
        val details = CommonDetails()
        details.setLogoutStatus(context!!, false)
        details.clearSharedPreferenceDetails(context!!)
        val i =
            Intent(this@MainActivity, LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        finish()
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(i)
    }

    // This method performs login authentication
    private fun callLoginAPI() {
        val details = CommonDetails()
        val CC_ID = details.getCCId(context!!)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val api = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java)
        val userName = RequestBody.create(mediaType, details.getUserName(context!!))
        val password = RequestBody.create(mediaType, details.getPassword(context!!))
        val reqCCId = RequestBody.create(mediaType, CC_ID)
        val userlogin = api.getLogin(userName, password, reqCCId)
        userlogin.enqueue(object : Callback<LoginDetails> {
            override fun onResponse(call: Call<LoginDetails>?, response: Response<LoginDetails>?) {
                val info = response!!.body()
                if (info != null) {
                    if (info.status_code != "200") {
                        if (!isLogout && !isDestroyed) {
                            stopRun = true
                            val dialogView = CredentialChangeDialogView(context!!)
                            dialogView.setCanceledOnTouchOutside(false)
                            dialogView.show()
                        }
                    } else {
                        if (info.fileno != null) {
                            details.setUserDetailsInPreference(
                                context!!, info.user_id, info.username,
                                info.fileno, details.getPassword(context!!),
                                info.consultancy, info.profile_pic, info.type, info.cc_id
                            )
                        } else {
                            details.setUserDetailsInPreference(
                                context!!, info.user_id, info.username,
                                "", details.getPassword(context!!),
                                info.consultancy, info.profile_pic, info.type, info.cc_id
                            )
                        }
                        val headerview = navigationView!!.getHeaderView(0)
                        val headerTitle = headerview.findViewById<TextView>(R.id.txtName)
                        headerTitle.text = info.username
                        val consultancyTitle = headerview.findViewById<TextView>(R.id.txtConsultancy)
                        consultancyTitle.text = info.consultancy
                    }
                }
            }

            override fun onFailure(call: Call<LoginDetails>?, t: Throwable?) {}
        })
    }

    /**
     * Returns the same idling resource on every call, creating it on first use; only then do the
     * notification-count calls report busy and idle to tests.
     */
    @VisibleForTesting
    fun getIdling(): IdlingResource {
        if (mIdlingResource == null) {
            mIdlingResource = SimpleIdlingResources()
        }
        return mIdlingResource!!
    }
}
