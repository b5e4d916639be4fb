package com.pelvenix.bee

import android.support.design.widget.NavigationView
import android.widget.TextView

import com.pelvenix.bee.activities.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class ProfileTest : AppTest() {

    @Test
    fun drawerProfileFillsTheFieldsFromTheServer() {
        signInNora()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_profile))
        fun field(id: Int) = main.findViewById<TextView>(id).text.toString()
        waitUntil("the profile") { main.supportFragmentManager.findFragmentByTag("Profile")?.isResumed == true && field(R.id.txtFileNo) == "BEE-1001" }
        assertEquals(listOf("Nora", "Quill", "nora.quill@example.com", "12 Sample Street, Exampleton", "+00 555 0101", "Examplonian", "Single"),
            listOf(R.id.edtFirstName, R.id.edtLastName, R.id.edtEmail, R.id.edtAddress1, R.id.edtAddress2, R.id.edtAddress3, R.id.edtAddress4).map { field(it) })
    }
}
