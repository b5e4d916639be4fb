/*
 * Checks that choosing logout in the drawer of either home activity has four effects:
 * LoginActivity starts on a cleared task, the host finishes, the stored username and password are
 * blanked, and the device is unregistered so the other side sees the user offline. Each test signs
 * in, stores the device id of that account, and then passes the built activity to logOut.
 */
package com.pelvenix.bee

import android.app.Activity
import android.content.Intent
import android.support.design.widget.NavigationView

import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.LoginActivity
import com.pelvenix.bee.activities.MainActivity
import com.pelvenix.bee.model.CommonDetails

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LogoutTest : AppTest() {

    private fun logOut(host: Activity, of: String, seenBy: String) {
        // Requiring online first makes the final wait for offline prove that logout changed the
        // status.
        assertEquals("online", chatStatus(of, seenBy))
        host.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        val login = shadowOf(host).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK removes the home activity from the back stack, so back from the
        // login screen cannot return to it.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(host.isFinishing)
        assertEquals("", CommonDetails().getUserName(app))
        assertEquals("", CommonDetails().getPassword(app))
        waitUntil("the device to be unregistered") { chatStatus(of, seenBy) == "offline" }
    }

    @Test
    fun userLogoutUnregistersTheDeviceAndReturnsToLogin() {
        signInNora()
        CommonDetails().setDeviceIdInPreference(app, "demo-device-nora-01")
        logOut(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "101", "201")
    }

    @Test
    fun consultantLogoutUnregistersTheDeviceAndReturnsToLogin() {
        signInIris()
        CommonDetails().setDeviceIdInPreference(app, "demo-device-iris-01")
        logOut(Robolectric.buildActivity(ConsultantActivity::class.java).setup().get(), "201", "101")
    }
}
