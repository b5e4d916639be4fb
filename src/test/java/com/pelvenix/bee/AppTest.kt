package com.pelvenix.bee

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.design.R as DesignR
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.amlcurran.showcaseview.ShowcaseView
import com.nex3z.notificationbadge.NotificationBadge
import backend.Backend
import backend.DEFAULT_SEED_PATH
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.pelvenix.bee.activities.LoginActivity
import com.pelvenix.bee.customview.CredentialChangeDialogView
import com.pelvenix.bee.model.CommonDetails

import java.io.File
import java.time.Duration

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the app under Robolectric against the backend stand-in, started on a free loopback port
 * with the seed data before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var backend: Backend
    val seed: String = File(DEFAULT_SEED_PATH).readText()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() = startBackend(seed)

    @After
    fun stopBackend() = backend.stop()

    /** Restarts the backend with the seed's list under key emptied. */
    fun startBackendWithout(key: String) = startBackend(JsonParser().parse(seed).asJsonObject.apply { add(key, JsonArray()) }.toString())

    /** (Re)starts the stand-in with the given seed text and points the app at it. */
    fun startBackend(seedText: String) {
        if (::backend.isInitialized) backend.stop()
        backend = Backend(seedText)
        System.setProperty("bee.backend", "http://127.0.0.1:" + backend.start("127.0.0.1", 0))
    }

    /** Runs the main looper, where Retrofit delivers its replies, until the condition holds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for half a second, so that replies in flight arrive. */
    fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    /** A pull to refresh as the user's swipe ends it: the indicator on, then the screen's listener. */
    fun pullToRefresh(swipe: SwipeRefreshLayout) {
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Runs the given steps with the network away, so that CommonDetails.checkNetwork fails, then gives it back. */
    fun offline(steps: () -> Unit) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        steps()
        shadowOf(connectivity).setActiveNetworkInfo(network)
    }

    /** Takes the network away for one 5 s round of the host's counts; a chat message then still reaches its chat badge. */
    fun assertCountsRefreshAfterAnOfflineRound(host: Activity, fromId: String, toId: String, chatCount: String) {
        offline { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) }
        api("Chat/sendMessage", "user_id" to fromId, "id" to toId, "msg" to "Back online?")
        pollUntil("the refreshed chat count") { badges(host)[1] == chatCount }
    }

    /** Leaves the started host while its message count loads, then lets the count arrive: no dialog may show. */
    fun assertNoDialogAfterLeavingWhileTheCountLoads(start: () -> ActivityController<out Activity>) {
        backend.holding.add("get_message_count")
        val controller = start()
        val badge = controller.get().findViewById<View>(R.id.messagebadge)
        controller.pause().stop().destroy()
        backend.release()
        waitUntil("the message count") { badge.visibility == View.VISIBLE }
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** Changes the stored password: the next 5 s re-check is refused, shows one credential dialog, and its button logs out. */
    fun assertARefusedRecheckLogsOut(host: Activity) {
        app.getSharedPreferences(CommonDetails.LOGIN_PREF_NAME, 0).edit().putString("password", "old-pass").commit()
        pollUntil("the credential dialog") { ShadowDialog.getLatestDialog() is CredentialChangeDialogView }
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); settle() }
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is CredentialChangeDialogView })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialog).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        assertEquals("", CommonDetails().getUserId(app))
    }

    /** Like waitUntil, advancing the main looper's clock 5 s each round, so the app's 5 s polls run. */
    fun pollUntil(what: String, condition: () -> Boolean) =
        waitUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); condition() }

    /** Stores a seed account as the app's first login does, help tour already seen. */
    fun signIn(username: String, password: String) {
        val login = api("MobileDashboard/home_login", "username" to username, "password" to password, "cc_id" to "523")
            .asJsonObject
        fun field(name: String) = login[name].asString
        val details = CommonDetails()
        details.setUserDetailsInPreference(app, field("user_id"), field("username"), field("fileno"), password,
            field("consultancy"), field("profile_pic"), field("type"), field("cc_id"))
        details.setLogoutStatus(app, true)
        details.setInstallStatusInPreference(app, true)
    }

    fun signInNora() = signIn("nora.quill@example.com", "nora-pass-101")

    fun signInIris() = signIn("iris.fenwick@example.com", "iris-pass-201")

    /** Asks the backend directly, to see what it holds. */
    fun api(path: String, vararg parts: Pair<String, String>): JsonElement {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        parts.forEach { body.addFormDataPart(it.first, it.second) }
        val request = Request.Builder().url(System.getProperty("bee.backend") + "/" + path).post(body.build()).build()
        OkHttpClient().newCall(request).execute().use { return JsonParser().parse(it.body()!!.string()) }
    }

    /** Where the partner's chat list puts the user: "online" while a device is registered. */
    fun chatStatus(of: String, seenBy: String): String =
        api("Chat/getChatUsers", "user_id" to seenBy).asJsonObject["data"].asJsonObject["users"].asJsonArray
            .map { it.asJsonObject }.first { it["id"].asString == of }["status"].asString

    /** The notification, chat and message badges' numbers, null where hidden. */
    fun badges(host: Activity): List<String?> = listOf(R.id.badge, R.id.chatbadge, R.id.messagebadge).map {
        host.findViewById<NotificationBadge>(it).textView.takeIf { t -> t.isShown }?.text?.toString()
    }

    fun centre(v: View): Pair<Int, Int> {
        val at = IntArray(2)
        v.getLocationInWindow(at)
        return Pair(at[0] + v.width / 2, at[1] + v.height / 2)
    }

    /** Taps the help tour away step by step: the centre each step pointed at, null for none. */
    fun tourTargets(host: Activity): List<Pair<Int, Int>?> {
        fun showcases(v: View): List<ShowcaseView> = when (v) {
            is ShowcaseView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { showcases(v.getChildAt(it)) }
            else -> emptyList()
        }
        val targets = mutableListOf<Pair<Int, Int>?>()
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val step = showcases(host.window.decorView).lastOrNull { it.isShowing } ?: return targets
            targets.add(if (step.hasShowcaseView()) Pair(step.showcaseX, step.showcaseY) else null)
            step.hide()
        }
    }

    /** The text of the snackbar shown in the activity, if any. */
    fun snackbar(activity: Activity): String? =
        activity.window.decorView.findViewById<TextView>(DesignR.id.snackbar_text)?.text?.toString()

    /** The texts of the shown TextViews under view that are cut off: laid out taller than their view. */
    fun clipped(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
            .filter { view.layout.height + view.compoundPaddingTop + view.compoundPaddingBottom > view.height }
        view is ViewGroup -> (0 until view.childCount).flatMap { clipped(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of the shown TextViews under view, in order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
