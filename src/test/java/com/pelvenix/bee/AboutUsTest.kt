/*
 * Checks the About Us screen's contact rows for a signed-in user and a consultant. Each test opens
 * the screen from the navigation drawer, taps a row, and reads the intent the tap started from
 * Robolectric's activity shadow. Phone rows must first request CALL_PHONE and only then start
 * ACTION_CALL. Email must show a snackbar when no app handles a text/plain send. The Facebook
 * row's link must change once com.facebook.katana is installed.
 */
package com.pelvenix.bee

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.support.design.widget.NavigationView
import android.text.Html
import android.view.View
import android.widget.TextView

import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AboutUsTest : AppTest() {

    /**
     * setup takes the host through create, start and resume before the drawer item fires.
     * waitUntil then runs the main looper until the screen's txtPhone view exists.
     */
    private fun <T : Activity> openAboutUs(type: Class<T>): T {
        val host = Robolectric.buildActivity(type).setup().get()
        host.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_aboutus, 0)
        waitUntil("about us") { host.findViewById<View>(R.id.txtPhone) != null }
        return host
    }

    /**
     * nextStartedActivity removes and returns the oldest unread started intent, so each tap reads
     * only what it launched; null means nothing started.
     */
    private fun tap(host: Activity, id: Int): Intent? {
        host.findViewById<View>(id).performClick()
        return shadowOf(host).nextStartedActivity
    }

    @Test
    fun showsTheContentAndCallsThePhoneOnceCallsAreAllowed() {
        signInNora()
        val main = openAboutUs(MainActivity::class.java)
        assertEquals(Html.fromHtml(app.getString(R.string.aboutuscontentforn), Html.FROM_HTML_MODE_COMPACT).toString(),
            main.findViewById<TextView>(R.id.tv_content).text.toString())
        // Without the permission, the tap starts a permission request instead of a call, under
        // request code 123.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", tap(main, R.id.txtPhone)!!.action)
        assertEquals(123, shadowOf(main).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Robolectric does not answer the request itself, so the test grants the permission and
        // delivers the result by hand; the activity must then place the call.
        main.onRequestPermissionsResult(123, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val call = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:01234567890", call.dataString)
    }

    @Test
    fun consultantLandlineCallsOnlyWithThePermission() {
        signInIris()
        val home = openAboutUs(ConsultantActivity::class.java)
        tap(home, R.id.txtLandPhone)
        // A denied result for request 124 must start nothing. Once the permission is granted, the
        // tap calls straight away.
        home.onRequestPermissionsResult(124, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(home).nextStartedActivity)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        assertEquals("tel:00000000002", tap(home, R.id.txtLandPhone)!!.dataString)
    }

    @Test
    fun emailOpensAChooserOrSaysThereIsNoApp() {
        signInNora()
        val main = openAboutUs(MainActivity::class.java)
        // With no app for a text/plain send, nothing starts and the noapp snackbar appears.
        assertNull(tap(main, R.id.rlEmail))
        waitUntil("the snackbar") { snackbar(main) == app.getString(R.string.noapp) }
        // After a resolver is registered, the tap must start a chooser that wraps a send to the
        // contact address.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.example"; name = "Mail" } })
        val chooser = tap(main, R.id.rlEmail)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(app.getString(R.string.contactemail)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun facebookLinkOpensTheAppOrThePage() {
        signInNora()
        val main = openAboutUs(MainActivity::class.java)
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/pages/100000000000001", tap(main, R.id.rlFacebook)!!.dataString)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        assertEquals("https://www.facebook.com/pages/100000000000001", tap(main, R.id.rlFacebook)!!.dataString)
    }
}
