package com.pelvenix.bee

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import backend.Backend
import backend.DEFAULT_SEED_PATH
import com.pelvenix.bee.activities.SplashActivity
import com.pelvenix.bee.model.FirebaseIDService

import java.io.File
import java.io.FileOutputStream

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as its user would, under Robolectric (its host): the backend stand-in on a free
 * loopback port, the token refresh that Firebase delivers on a first start (the start of
 * FirebaseIDService), the launcher activity, then each activity the app starts. With -Dbee.user and
 * -Dbee.password it signs in on the login screen. Prints each screen reached and saves the last
 * one as target/screen.png. Run: mvn -q test -Dtest=StartApp [-Dbee.user=... -Dbee.password=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val backend = Backend.fromSeedFile(System.getProperty("bee.seed", DEFAULT_SEED_PATH))
        val port = backend.start("127.0.0.1", 0)
        System.setProperty("bee.backend", "http://127.0.0.1:$port")
        println("backend stand-in listening on 127.0.0.1:$port")
        try {
            Robolectric.buildService(FirebaseIDService::class.java, Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1)
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            settle()
            show(activity)
            activity = follow(activity) ?: return
            val user = System.getProperty("bee.user")
            val password = System.getProperty("bee.password")
            if (user != null && password != null && !activity.isFinishing) {
                activity.findViewById<TextView>(R.id.email).text = user
                activity.findViewById<TextView>(R.id.password).text = password
                println("signing in as $user")
                activity.findViewById<View>(R.id.email_sign_in_button).performClick()
                activity = follow(activity) ?: return
            }
        } finally {
            backend.stop()
        }
    }

    /** Waits for the activity that the shown one starts, opens and shows that and returns it. */
    private fun follow(activity: Activity): Activity? {
        val end = System.currentTimeMillis() + 5000
        var next: Intent? = shadowOf(activity).nextStartedActivity
        while (next == null && System.currentTimeMillis() < end) {
            settle()
            next = shadowOf(activity).nextStartedActivity
        }
        if (next?.component == null) {
            show(activity)
            save(activity)
            return null
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<Activity>
        val started = Robolectric.buildActivity(type, next).setup().get()
        settle()
        show(started)
        save(started)
        return started
    }

    /** Lets the replies of the running requests arrive on the main thread. */
    private fun settle() {
        repeat(30) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun show(activity: Activity) {
        println("== screen: ${activity.javaClass.simpleName}")
        if (activity is FragmentActivity) {
            activity.supportFragmentManager.fragments.filter { it.isVisible }
                .forEach { println("   fragment: ${it.javaClass.simpleName} (${it.tag})") }
        }
        texts(activity.window.decorView).forEach { println("   $it") }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            println("   dialog:")
            texts(dialog.window!!.decorView).forEach { println("     $it") }
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(activity: Activity) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
