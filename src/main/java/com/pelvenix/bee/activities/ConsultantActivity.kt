/*
 * Runs the consultant's main screen: a header bar with home, notification, message and chat
 * buttons, a right-hand navigation drawer, and one fragment container that every navigation path
 * fills through replaceFragment. After start-up, or after the first-run tutorial ends, three
 * network calls run in a fixed chain: notification count, then chat users, then message count. The
 * last step asks mHandler to post the refresh runnable five seconds later, which starts the chain
 * again together with a silent re-login. The stopRun flag, set on destroy, logout or a rejected
 * re-login, ends that loop. A classname extra, delivered through onNewIntent, chooses which screen
 * onPostResume opens, and the back key is handled in onKeyDown so that one press returns to a
 * parent screen and a second press within two seconds asks to exit.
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
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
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
import com.pelvenix.bee.fragments.ChatListFragment
import com.pelvenix.bee.fragments.ConsultantHomeFragment
import com.pelvenix.bee.fragments.MessageMainFragment
import com.pelvenix.bee.fragments.NotificationFragment
import com.pelvenix.bee.fragments.ProfileFragment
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
import retrofit2.Response

/**
 * Implements the drawer's item listener itself, so onNavigationItemSelected receives every drawer
 * tap once onCreate registers this activity.
 */
class ConsultantActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var drawer: DrawerLayout
    private lateinit var imgNotification: ImageView
    /**
     * Event time in milliseconds of the last back press that navigated rather than opened the exit
     * dialog; it starts at 0, so the first press is compared against the device uptime and almost
     * never falls inside the two-second window.
     */
    private var back_pressed: Long = 0
    private lateinit var rlNotification: RelativeLayout
    private lateinit var rlMessage: RelativeLayout
    private lateinit var navigationView: NavigationView
    private lateinit var imgMessage: ImageView
    private lateinit var badge: NotificationBadge
    private lateinit var messagebadge: NotificationBadge
    private lateinit var rlNavMenu : RelativeLayout
    private lateinit var imgLeftHeader : ImageView
    private lateinit var rlLogo : RelativeLayout
    private lateinit var progressSide : ProgressBar
    private lateinit var rlChat: RelativeLayout
    var isLogout : Boolean = false
    private lateinit var imgChat: ImageView
    /**
     * Once true, the refresh runnable does nothing and stops rescheduling itself; it is set by
     * onDestroy, callLogout and a non-200 re-login, and is never set back to false after
     * construction.
     */
    private var stopRun = false
    private lateinit var mHandler : Handler
    private lateinit var chatBadge: NotificationBadge
    private lateinit var context : Context
    /**
     * Screen key taken from the classname extra; onPostResume switches on it and then resets it to
     * an empty string, so each key triggers navigation once.
     */
    private var class_name: String = ""
    private var isDestroy : Boolean = false
    /**
     * Lets the mandatory message dialog appear once per count chain that starts with it set;
     * callMessageCountAPI clears it after showing the dialog, and the MandatoryMessage key clears
     * it so the next count response shows no dialog.
     */
    private var countAPICallFirstTime : Boolean = true
    /**
     * Set from outside through setCallFinishListener; it is lateinit, so the end of the tutorial
     * and the message-count failure path both need it set before they run.
     */
    private lateinit var mCallListener : CallFinishListener
    /**
     * Window in milliseconds within which a second back press opens the exit dialog instead of
     * navigating.
     */
    private val TIME_DELAY = 2000
    /**
     * Chat users from the last non-empty chat users response, rebuilt in place; the chat button
     * and the FirebaseCosultantChat key hand it to ChatListFragment.
     */
    private var mChatUsersParcel : ArrayList<ChatUsersParcel> = ArrayList()
    // Periodically refreshes the counts and the login details while the activity runs
    private var runnable : Runnable = Runnable {
        if (!stopRun && CommonDetails.checkNetwork(this@ConsultantActivity)) {
            // Only the notification call continues the loop: its chain ends in
            // callMessageCountAPI, which reschedules this runnable, while callLoginAPI runs
            // alongside and schedules nothing.
            callNotificationCountAPI()
            callLoginAPI()
        } else if (!stopRun) {
            mHandler.sendEmptyMessage(0)
        }
    }

    /**
     * Finds the views, applies fonts and header text, shows the home screen, then starts either
     * the tutorial or the refresh chain before registering the click listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.consultant_main)
        isLogout = false
        isDestroy = false
        // Created on the main thread without a looper argument, so the runnable and the calls it
        // starts run there; message 0 is the only signal and means run the refresh again in five
        // seconds, and returning true marks the message handled.
        mHandler = Handler({
            if(it.what == 0) {
                mHandler.postDelayed(runnable, 5000)
            }
            // Return true if you handled the message ...
            true
        })

        drawer = findViewById(R.id.drawer_layout)
        imgNotification = findViewById(R.id.imgNotification)
        imgMessage = findViewById(R.id.imgMessage)
        rlNotification = findViewById(R.id.rlNotification)
        rlMessage = findViewById(R.id.rlMessage)
        navigationView = findViewById(R.id.nav_view)
        badge=findViewById(R.id.badge)
        messagebadge=findViewById(R.id.messagebadge)
        rlNavMenu = findViewById(R.id.rlNavMenu)
        imgLeftHeader = findViewById(R.id.imgLogo)
        rlLogo = findViewById(R.id.rlLogo)
        progressSide = findViewById(R.id.progressSide)
        rlChat = findViewById(R.id.rlChat)
        imgChat = findViewById(R.id.imgChat)
        chatBadge = findViewById(R.id.chatbadge)
        context = this
        val mNavigationViewMenu = navigationView.menu
        // Applies the Lato font to each top-level item and to each item of its submenu, when it
        // has one.
        for (i in 0 until mNavigationViewMenu!!.size()) {
            val mi = mNavigationViewMenu.getItem(i)
            val subMenu = mi.subMenu
            if (subMenu != null && subMenu.size() > 0) {
                for (j in 0 until subMenu.size()) {
                    val subMenuItem = subMenu.getItem(j)
                    applyFontToMenuItem(subMenuItem)
                }
            }
            applyFontToMenuItem(mi)
        }
        val tvVersion = findViewById<TextView>(R.id.tv_version)
        val myTypeface = Typeface.createFromAsset(assets, "Lato-Regular.ttf")
        val headerView = navigationView.getHeaderView(0)
        val txtConsultancyHd = headerView.findViewById<TextView>(R.id.txtConsultancyHd)
        txtConsultancyHd.setTypeface(myTypeface)
        val txtNameHd = headerView.findViewById<TextView>(R.id.txtNameHd)
        txtNameHd.setTypeface(myTypeface)
        val txtConsultancy = headerView.findViewById<TextView>(R.id.txtConsultancy)
        txtConsultancy.setTypeface(myTypeface)
        val txtName = headerView.findViewById<TextView>(R.id.txtName)
        txtName.setTypeface(myTypeface)
        tvVersion.setTypeface(myTypeface)
        // Header name and consultancy start from stored values; callLoginAPI overwrites them after
        // each successful re-login.
        val pref = CommonDetails()
        txtName.text = pref.getUserName(context)
        txtConsultancy.text = pref.getConsultant(context)
        val rlConsultant = headerView.findViewById<RelativeLayout>(R.id.rlConsultant)
        rlConsultant.visibility = View.GONE
        // The home fragment is shown on every create, before onPostResume handles any classname
        // extra.
        replaceFragment(ConsultantHomeFragment.newInstance(), "ConsultantHome")
        val commonDetails = CommonDetails()
        // On the first run the header is locked and the tutorial runs, and the count chain starts
        // only from onShowHelpMessageViewFinish; on later runs the chain starts at once with the
        // first-time flag on, so the mandatory message dialog can appear.
        if (!commonDetails.getInstallStatus(context)) {
            disableControls()
            showcaseChat()
            commonDetails.setInstallStatusInPreference(context, true)
        } else {
            countAPICallFirstTime = true
            callNotificationCountAPI()
        }
        // Reads the version name of this app's own package; the catch only handles the checked
        // NameNotFoundException.
        try {
            tvVersion.setText("Version: ${packageManager.getPackageInfo(packageName, 0).versionName}")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Toggles the right-hand drawer. Storing FirebaseHome in the intent, as every header
        // listener does, means the next onPostResume only unchecks the drawer menu and does not
        // change the screen.
        rlNavMenu.setOnClickListener {
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
            if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                drawer.closeDrawer(Gravity.RIGHT)
            } else {
                drawer.openDrawer(Gravity.RIGHT)
            }
        }
        // Returns to the home fragment with no header tab highlighted; imgLeftHeader below does
        // the same.
        rlLogo.setOnClickListener {
            // Icon pattern shared by every navigation path: the chosen section gets its blue
            // drawable and the other two get their plain ones.
            imgNotification.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite))
            imgMessage.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope))
            imgChat.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite))
            unCheckMenu()
            val fragment = ConsultantHomeFragment.newInstance()
            replaceFragment(fragment, "ConsultantHome")
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
        }
        imgLeftHeader.setOnClickListener {
            imgNotification.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite))
            imgMessage.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope))
            imgChat.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite))
            unCheckMenu()
            val fragment = ConsultantHomeFragment.newInstance()
            replaceFragment(fragment, "ConsultantHome")
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
        }
        // Highlights the notification icon and opens the notification list with the consultant
        // role in its arguments.
        rlNotification.setOnClickListener {
            imgNotification.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.notificationblue))
            imgMessage.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope))
            imgChat.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite))
            unCheckMenu()
            val args = Bundle()
            val fragment = NotificationFragment.newInstance()
            args.putString("role", "consultant")
            fragment.arguments = args
            replaceFragment(fragment, "Notification")
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
        }
        // Opens the message screen on tab 0 with the consultant role.
        rlMessage.setOnClickListener {
            imgNotification.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite))
            imgMessage.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelopeblue))
            imgChat.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite))
            unCheckMenu()
            val fragment = MessageMainFragment.newInstance(0, "consultant")
            replaceFragment(fragment, "MessageMain")
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
        }
        // The chat icon is highlighted even when no chat users have been loaded, but the fragment
        // only changes when the list is non-empty.
        rlChat.setOnClickListener {
            imgNotification.setBackground(ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite))
            imgMessage.setBackground(ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope))
            imgChat.setBackground(ContextCompat.getDrawable(applicationContext, R.drawable.chatblue))
            unCheckMenu()
            if(mChatUsersParcel != null && mChatUsersParcel.size > 0) {
                val fragment = ChatListFragment.newInstance(mChatUsersParcel)
                replaceFragment(fragment, "Chatlist")
            }
            class_name = "FirebaseHome"
            intent.putExtra("classname", class_name)
        }
        navigationView.setNavigationItemSelectedListener(this)
    }


    /**
     * With the drawer open, back closes it and the screen stays; otherwise the default back
     * handling runs.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Stops the refresh loop: pending runs are removed, and stopRun makes any run posted later by
     * a finishing network callback do nothing.
     */
    override fun onDestroy() {
        stopRun = true
        if(mHandler != null)
            mHandler.removeCallbacks(runnable)
        super.onDestroy()
    }

    /**
     * Profile and About replace the container and leave the chosen item checked; Share starts a
     * chooser and Logout leaves the activity. The drawer is closed afterwards for every item, and
     * returning true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_profile -> {
                imgNotification.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite))
                imgMessage.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope))
                imgChat.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite))
                val fragment = ProfileFragment.newInstance()
                val args = Bundle()
                args.putString("role", "consultant")
                fragment.arguments = args
                replaceFragment(fragment, "Profile")
            }
            R.id.nav_aboutus -> {
                imgNotification.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite))
                imgMessage.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope))
                imgChat.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite))
                val fragment = AboutUsFragment.newInstance()
                val args = Bundle()
                args.putString("role", "consultant")
                fragment.arguments = args
                replaceFragment(fragment, "AboutUs")
            }
            R.id.nav_share -> {
                try {
                    val i = Intent(Intent.ACTION_SEND)
                    i.type = "text/plain"
                    i.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                    // The share text is a store link built from this app's package name.
                    val shareMessage = "https://play.google.com/store/apps/details?id=" + context.packageName + "\n\n"
                    i.putExtra(Intent.EXTRA_TEXT, shareMessage)
                    startActivity(Intent.createChooser(i, "Choose app to share with"))
                } catch (e: Exception) {
                }

            }
            R.id.nav_logout -> {
                callLogout()
            }
        }
        // The drawer is looked up again by id; it is the same view as the drawer field.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        return true
    }

    /**
     * Swaps the fragment in R.id.container and pushes the transaction onto the back stack under
     * the same tag, so findFragmentByTag in onKeyDown can find screens by these names; commit()
     * schedules the change rather than applying it immediately.
     */
    fun replaceFragment(fragment : Fragment, tagName : String) {
        fragment.also {
            val mFragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            mFragmentTransaction.replace(R.id.container, fragment, tagName)
            mFragmentTransaction.addToBackStack(tagName)
            mFragmentTransaction.commit()
        }
    }

    /**
     * Stores the listener used by the tutorial's last step and by a failed message count; calling
     * it again replaces the previous one.
     */
    fun setCallFinishListener(mListener : CallFinishListener) {
        mCallListener = mListener
    }

    /**
     * Takes over the back key only while the drawer is closed, and only on ACTION_DOWN, where it
     * consumes the event. Example: a press at event time 10000 navigates and stores 10000; a press
     * whose down time is 11500 is 1500 ms later, below 2000, so the exit dialog opens instead.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && !drawer.isDrawerOpen(GravityCompat.END)) {
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                if (event.downTime - back_pressed < TIME_DELAY) {
                    loadAlertDialog(R.string.exit, R.string.exitmessage)
                } else {
                    // Open message subscreens go back to the message main screen, with Reply and
                    // Compose to tab 0 and SendReply to tab 1; any other screen goes home with all
                    // icons reset.
                    val args = Bundle()
                    args.putString("role", "consultant")
                    val replyFragment = supportFragmentManager.findFragmentByTag("Reply")
                    val sendReplyFragment = supportFragmentManager.findFragmentByTag("SendReply")
                    val composeFragment = supportFragmentManager.findFragmentByTag("Compose")
                    if(replyFragment != null && replyFragment.isVisible) {
                        replaceFragment(MessageMainFragment.newInstance(0, "consultant"), "MessageMain")
                    }
                    else if(sendReplyFragment != null && sendReplyFragment.isVisible) {
                        replaceFragment(MessageMainFragment.newInstance(1, "consultant"), "MessageMain")
                    }
                    else if(composeFragment != null && composeFragment.isVisible) {
                        replaceFragment(MessageMainFragment.newInstance(0, "consultant"), "MessageMain")
                    }
                    else {
                        imgNotification.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite))
                        imgMessage.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope))
                        imgChat.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite))
                        val fragment = ConsultantHomeFragment.newInstance()
                        fragment.arguments = args
                        replaceFragment(fragment, "ConsultantHome")
                    }
                    unCheckMenu()
                    // Recorded only for a navigating press, so the window is measured from the
                    // last navigation and not from the last dialog.
                    back_pressed = event.eventTime
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Keeps the new intent so onPostResume reads its extras; a missing classname becomes an empty
     * string.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        class_name=intent!!.getStringExtra("classname") ?: ""
    }

    /**
     * Routes according to the classname extra after each resume; unknown keys and the empty string
     * do nothing. The key and the extra are cleared at the end, so a later resume does not
     * navigate again.
     */
    override fun onPostResume() {
        super.onPostResume()
        val bundle = intent.extras
        if (bundle != null && bundle.containsKey("classname")) {
            class_name = bundle.getString("classname")
        }
        if (class_name != null) {
            when (class_name) {
                "FirebaseHome" -> unCheckMenu()
                "FirebaseNotification" -> {
                    // Unlike the header button, this path opens the notification fragment without
                    // a role argument.
                    imgNotification.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.notificationblue))
                    imgMessage.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope))
                    imgChat.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite))
                    unCheckMenu()
                    replaceFragment(NotificationFragment.newInstance(), "Notification")
                }
                "FirebaseMail" -> {
                    imgNotification.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite))
                    imgMessage.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelopeblue))
                    imgChat.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite))
                    unCheckMenu()
                    replaceFragment(MessageMainFragment.newInstance(0,  "consultant"), "MessageMain")
                }
                "FirebaseCosultantChat" -> {
                    imgNotification.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite))
                    imgMessage.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelope))
                    imgChat.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.chatblue))
                    unCheckMenu()
                    // Falls back to home when no chat users are loaded yet, for example right
                    // after creation, before the chat users call has answered.
                    if(mChatUsersParcel != null && mChatUsersParcel.size > 0) {
                        replaceFragment(ChatListFragment.newInstance(mChatUsersParcel), "Chatlist")
                    }
                    else {
                        replaceFragment(ConsultantHomeFragment.newInstance(), "ConsultantHome")
                    }
                }
                "MandatoryMessage" -> {
                    imgNotification.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.notificationwhite))
                    imgMessage.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.closeenvelopeblue))
                    imgChat.setBackground( ContextCompat.getDrawable(applicationContext, R.drawable.chatwhite))
                    unCheckMenu()
                    replaceFragment(MessageMainFragment.newInstance(0, "consultant"), "MessageMain")
                    // Clears the first-time flag so the next message count response shows no
                    // mandatory message dialog.
                    countAPICallFirstTime = false
                }
            }
        }
        class_name = ""
        intent.removeExtra("classname")
    }

    /**
     * Clears the checked state of top-level drawer items only; submenu items are left as they are.
     */
    private fun unCheckMenu() {
        for (i in 0 until navigationView.menu.size()) {
            navigationView.menu.getItem(i).isChecked = false
        }
    }

    /**
     * Wraps the whole title in one span from index 0 to its length, so the custom typeface covers
     * every character; the font is loaded from assets again on every call.
     */
    private fun applyFontToMenuItem(mi: MenuItem) {
        val font = Typeface.createFromAsset(assets, "Lato-Regular.ttf")
        val newTitle = SpannableString(mi.title)
        newTitle.setSpan(CustomTypefaceSpan("", font), 0, newTitle.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mi.title = newTitle
    }

    /**
     * First step of the refresh chain. The user id is sent as a text/plain body, and Retrofit runs
     * the call in the background and delivers the callback on the main thread, which lets it touch
     * views. Both outcomes move on to callChatUsersAPI, so the chain continues even when this call
     * fails.
     */
    private fun callNotificationCountAPI() {
        val commonDetails = CommonDetails()
        val userId = commonDetails.getUserId(context)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val baseAPI = BaseAPIUrl()
        val apiService = baseAPI.getBaseUrl().create(APIInterface::class.java)
        val userIdValue = RequestBody.create(mediaType, userId)
        val call = apiService.getNotificationCount(userIdValue)
        call.enqueue(object : retrofit2.Callback<CommonAPIDetails> {
            override fun onResponse(call: Call<CommonAPIDetails>?, response: Response<CommonAPIDetails>?) {
                val mCommonAPIDetails = response!!.body()
                callChatUsersAPI()
                // A null body or count leaves the badge as it was. The count is a string: exactly
                // "0" hides the badge, and any other value is parsed and shown, so "7" shows 7.
                if (mCommonAPIDetails != null && mCommonAPIDetails.notification_count != null) {
                    if (!mCommonAPIDetails.notification_count.equals("0")) {
                        badge.setVisibility(View.VISIBLE)
                        badge.setNumber(Integer.parseInt(mCommonAPIDetails.notification_count))
                    }
                    else
                        badge.setVisibility(View.GONE)
                }
            }
            override fun onFailure(call: Call<CommonAPIDetails>?, t: Throwable?) {
                callChatUsersAPI()
            }
        })
    }

    /**
     * Last step of the chain. Both outcomes hide the side progress bar, re-enable the header and
     * send message 0, which schedules the next refresh in five seconds.
     */
    private fun callMessageCountAPI() {
        val commonDetails = CommonDetails()
        val userId = commonDetails.getUserId(context)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val baseAPI = BaseAPIUrl()
        val apiService = baseAPI.getBaseUrl().create(APIInterface::class.java)
        val userIdValue = RequestBody.create(mediaType, userId)
        val call = apiService.getMessageCount(userIdValue)
        call.enqueue(object : retrofit2.Callback<CommonAPIDetails> {
            override fun onResponse(call: Call<CommonAPIDetails>?, response: Response<CommonAPIDetails>?) {
                val mCommonAPIDetails = response!!.body()
                progressSide.setVisibility(View.GONE)
                enableControls()
                mHandler.sendEmptyMessage(0)
                if (mCommonAPIDetails != null && mCommonAPIDetails.message_count != null) {
                    if (!mCommonAPIDetails.message_count.equals("0")) {
                        // The dialog appears at most once while the flag is set, and never on a
                        // destroyed activity; the badge is updated either way.
                        if(countAPICallFirstTime && !isDestroyed) {
                            countAPICallFirstTime = false
                            val mandatoryMessageDialogView = MandatoryMessageDialogView(this@ConsultantActivity, mCommonAPIDetails.message_count)
                            mandatoryMessageDialogView.show()
                        }
                        messagebadge.setVisibility(View.VISIBLE)
                        messagebadge.setNumber(Integer.parseInt(mCommonAPIDetails.message_count))
                    }
                    else
                        messagebadge.setVisibility(View.GONE)
                }
            }

            override fun onFailure(call: Call<CommonAPIDetails>?, t: Throwable?) {
                progressSide.setVisibility(View.GONE)
                mHandler.sendEmptyMessage(0)
                // Only this failure path calls mCallListener.enableView; the success path does
                // not.
                mCallListener.enableView()
                enableControls()
            }
        })
    }

    /**
     * Sends the stored device id and ignores the result on both outcomes; callLogout does not wait
     * for it.
     */
    private fun unregisterDeviceIdAPI() {
        val commonDetails = CommonDetails()
        val deviceId = commonDetails.getDeviceId(this)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val baseAPI = BaseAPIUrl()
        val apiService = baseAPI.getBaseUrl().create(APIInterface::class.java)
        val deviceIdValue = RequestBody.create(mediaType, deviceId)
        val call = apiService.unRegisterDevice(deviceIdValue)
        call.enqueue(object : retrofit2.Callback<CommonAPIDetails> {
            override fun onResponse(call: Call<CommonAPIDetails>?, response: Response<CommonAPIDetails>?) {
            }
            override fun onFailure(call: Call<CommonAPIDetails>?, t: Throwable?) {
            }
        })
    }

    /**
     * Counterpart of disableControls for the same six header views; it runs when the message count
     * call finishes, whatever the outcome.
     */
    fun enableControls() {
        rlMessage.setEnabled(true)
        rlMessage.setClickable(true)
        rlNotification.setEnabled(true)
        rlNotification.setClickable(true)
        rlLogo.setEnabled(true)
        rlLogo.setClickable(true)
        imgLeftHeader.setEnabled(true)
        imgLeftHeader.setClickable(true)
        rlNavMenu.setEnabled(true)
        rlNavMenu.setClickable(true)
        rlChat.setEnabled(true)
        rlChat.setClickable(true)
    }

    /**
     * Called in onCreate before the first-run tutorial; the six header views stay locked until
     * callMessageCountAPI finishes.
     */
    fun disableControls() {
        rlMessage.setEnabled(false)
        rlMessage.setClickable(false)
        rlNotification.setEnabled(false)
        rlNotification.setClickable(false)
        rlLogo.setEnabled(false)
        rlLogo.setClickable(false)
        imgLeftHeader.setEnabled(false)
        imgLeftHeader.setClickable(false)
        rlNavMenu.setEnabled(false)
        rlNavMenu.setClickable(false)
        rlChat.setEnabled(false)
        rlChat.setClickable(false)
    }

    /**
     * Builds a non-cancelable dialog from string resource ids, with the Material alert theme on
     * Lollipop and later. OK calls finishAffinity, which finishes this activity and those below it
     * in the task with the same affinity; No only dismisses.
     */
    private fun loadAlertDialog(titleString: Int, bodyMessage: Int) {
        val builder: AlertDialog.Builder
        builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        else
            AlertDialog.Builder(this)
        builder.setTitle(titleString)
                .setMessage(bodyMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, which ->
                    finishAffinity()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                .setIcon(android.R.drawable.ic_dialog_alert).show()
    }

    /**
     * First of three chained tutorial overlays: each one, once hidden by a touch outside, builds
     * the next, in the order chat, message, notification.
     */
    fun showcaseChat(){
        ShowcaseView.Builder(this)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setTarget(ViewTarget(rlChat))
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
    fun showcaseMessage(){
        ShowcaseView.Builder(this)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setTarget(ViewTarget(rlMessage))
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
    /**
     * Last overlay; when it hides, control passes to mCallListener.showHelpView, and
     * onShowHelpMessageViewFinish is the method that then starts the count chain.
     */
    fun showcaseNotification() {
        ShowcaseView.Builder(this)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setTarget(ViewTarget(rlNotification))
                .hideOnTouchOutside()
                .setContentTitle(resources.getString(R.string.helpnotiftitle))
                .setContentText(resources.getString(R.string.helpnotifcontent))
                .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                    override fun onShowcaseViewDidHide(showcaseView: ShowcaseView?) {
                        mCallListener.showHelpView()
                    }
                })
                .build()
    }

    /**
     * Shows the side progress bar, which callMessageCountAPI hides again, and starts the first
     * refresh chain with the first-time flag on.
     */
    fun onShowHelpMessageViewFinish() {
        progressSide.setVisibility(View.VISIBLE)
        countAPICallFirstTime = true
        callNotificationCountAPI()
    }

    /**
     * callId doubles as the permission request code: 123 places the mobile call and 124 the
     * landline call, either at once or from onRequestPermissionsResult once permission is granted.
     * Any other id requests permission but places no call.
     */
    fun makeCall(callId : Int) {
        val permissionArray : Array<String> = arrayOf(Manifest.permission.CALL_PHONE)
        if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissionArray, callId)
        } else {
            when (callId) {
                123 -> {
                   startMakingMobCall()
                }
                124 -> {
                    startMakingLandLineCall()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only place the call when the call permission was granted
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // The request code is the callId passed to makeCall, so the same two codes select the
        // call.
        when (requestCode) {
            123 -> {
                startMakingMobCall()
            }
            124 -> {
                startMakingLandLineCall()
            }
        }
    }

    /**
     * ACTION_CALL dials directly without a confirmation screen and needs CALL_PHONE, which
     * makeCall checks before reaching here.
     */
    fun startMakingMobCall() {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:00000000001")
        startActivity(callIntent)
    }
    fun startMakingLandLineCall() {
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:00000000002")
        startActivity(callIntent)
    }

    /**
     * Stops the refresh loop first, then sends the unregister request only when online. The device
     * id is read inside unregisterDeviceIdAPI before the stored details are cleared on the
     * following lines. The login screen starts in a new, cleared task, so no earlier screen
     * remains behind it.
     */
    fun callLogout() {
        isLogout = true
        stopRun = true
        if(CommonDetails.checkNetwork(context))
            unregisterDeviceIdAPI()
        val commonDetails = CommonDetails()
        commonDetails.setLogoutStatus(context, false)
        commonDetails.clearSharedPreferenceDetails(context)
        val intent = Intent(this, LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        finish()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Re-sends the stored user name, password and cc id to the login endpoint on each refresh. A
     * 200 status updates the stored details and the drawer header; any other status stops the
     * refresh loop and shows the credential change dialog, unless the activity is destroyed. A
     * null body or a network failure changes nothing, and the loop continues.
     */
    private fun callLoginAPI() {
        val commonDetails = CommonDetails()
        val ccId = commonDetails.getCCId(context)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val baseAPI = BaseAPIUrl()
        val apiService = baseAPI.getBaseUrl().create(APIInterface::class.java)
        val userNameValue = RequestBody.create(mediaType, commonDetails.getUserName(context))
        val passwordValue = RequestBody.create(mediaType, commonDetails.getPassword(context))
        val ccIdValue = RequestBody.create(mediaType, ccId)
        val call = apiService.getLogin(userNameValue, passwordValue, ccIdValue)
        call.enqueue(object : retrofit2.Callback<LoginDetails> {
            override fun onResponse(call: Call<LoginDetails>?, response: Response<LoginDetails>?) {
                if(response!!.body() != null) {
                    val mLoginDetails = response.body()
                    if (mLoginDetails.status_code == "200") {
                        // A null fileno is stored as an empty string, and the password written
                        // back is the stored one.
                        if (mLoginDetails.fileno != null)
                            commonDetails.setUserDetailsInPreference(this@ConsultantActivity, mLoginDetails.user_id, mLoginDetails.username, mLoginDetails.fileno, commonDetails.getPassword(context),
                                    mLoginDetails.consultancy, mLoginDetails.profile_pic, mLoginDetails.type, mLoginDetails.cc_id)
                        else
                            commonDetails.setUserDetailsInPreference(this@ConsultantActivity, mLoginDetails.user_id, mLoginDetails.username, "", commonDetails.getPassword(context),
                                    mLoginDetails.consultancy, mLoginDetails.profile_pic, mLoginDetails.type, mLoginDetails.cc_id)
                        val headerView = navigationView.getHeaderView(0)
                        val txtName = headerView.findViewById<TextView>(R.id.txtName)
                        txtName.text = mLoginDetails.username
                        val txtconsultancy = headerView.findViewById<TextView>(R.id.txtConsultancy)
                        txtconsultancy.text = mLoginDetails.consultancy
                        val rlConsultant = headerView.findViewById<RelativeLayout>(R.id.rlConsultant)
                        rlConsultant.visibility = View.GONE
                    }
                    else {
                        if(!isDestroyed) {
                            stopRun = true
                            val credentialChangeDialogView = CredentialChangeDialogView(this@ConsultantActivity)
                            credentialChangeDialogView.setCanceledOnTouchOutside(false)
                            credentialChangeDialogView.show()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<LoginDetails>?, t: Throwable?) {

            }
        })
    }

    /**
     * Second step of the chain, sent to the chat base URL rather than the main one; both outcomes
     * call callMessageCountAPI.
     */
    private fun callChatUsersAPI() {
        val commonDetails = CommonDetails()
        val userId = commonDetails.getUserId(context)
        val mediaType = MediaType.parse("text/plain;charset=utf-8")
        val baseAPI = BaseAPIUrl()
        val apiService = baseAPI.getChatBaseUrl().create(APIInterface::class.java)
        val userIdValue = RequestBody.create(mediaType, userId)
        val call = apiService.getChatUsers(userIdValue)
        call.enqueue(object : retrofit2.Callback<ChatUsersAPIResult> {
            override fun onResponse(call: Call<ChatUsersAPIResult>?, response: Response<ChatUsersAPIResult>?) {
                val mChatUsersAPIResult = response!!.body()
                if(mChatUsersAPIResult != null) {
                    val mChatDataObject = mChatUsersAPIResult.chatObject
                    if(mChatDataObject != null) {
                        val mChatUserListDetails = mChatDataObject.userList
                        // An empty or missing list leaves the previous users and badge as they
                        // were; a non-empty one replaces the list and sums the unread counts.
                        // Example: counts "2", "0" and "3" give 5 on the badge, and all zeros hide
                        // it.
                        if(mChatUserListDetails != null && mChatUserListDetails.size > 0) {
                            mChatUsersParcel.clear()
                            var count = 0
                            for (mChatUsers in mChatUserListDetails) {
                                count = count + Integer.parseInt(mChatUsers.count)
                                var chatUsersParcel = ChatUsersParcel()
                                chatUsersParcel.count = mChatUsers.count
                                chatUsersParcel.fname = mChatUsers.fname
                                chatUsersParcel.lname = mChatUsers.lname
                                chatUsersParcel.id = mChatUsers.id
                                chatUsersParcel.image = mChatUsers.image
                                chatUsersParcel.status = mChatUsers.status
                                chatUsersParcel.file_code = mChatUsers.file_code
                                mChatUsersParcel.add(chatUsersParcel)
                            }
                            if(count != 0) {
                                chatBadge.setVisibility(View.VISIBLE)
                                chatBadge.setNumber(count)
                            }
                            else
                                chatBadge.setVisibility(View.GONE)
                        }
                    }
                }
                callMessageCountAPI()
            }

            override fun onFailure(call: Call<ChatUsersAPIResult>?, t: Throwable?) {
                callMessageCountAPI()
            }
        })
    }

    /**
     * Pausing does not stop the refresh loop; only onDestroy, logout and a rejected re-login set
     * stopRun.
     */
    override fun onPause() {
        super.onPause()
        isDestroy = true
    }
}
