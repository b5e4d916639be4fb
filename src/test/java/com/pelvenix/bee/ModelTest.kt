/*
 * Unit-level checks on model classes, in three parts. The first test runs the Retrofit client from
 * BaseAPIUrl against a bare local HTTP server. The second round-trips ExpandableParcel and
 * ChatUsersParcel through one Parcel. The third checks which CommonDetails preferences survive
 * each clearing call. Only the first test uses the network, and it sets bee.backend to its own
 * server before building the client.
 */
package com.pelvenix.bee

import android.os.Parcel

import com.pelvenix.bee.interfaces.APIInterface
import com.pelvenix.bee.model.BaseAPIUrl
import com.pelvenix.bee.model.ChatUsersParcel
import com.pelvenix.bee.model.CommonDetails
import com.pelvenix.bee.model.ExpandableParcel
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

import okhttp3.MediaType
import okhttp3.RequestBody

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelTest : AppTest() {

    @Test
    fun emptyReplyGivesANullBody() {
        // Port 0 lets the system pick a free port. The handler answers every path with status 200
        // and a length of -1, which in HttpServer means no response body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        server.start()
        try {
            System.setProperty("bee.backend", "http://127.0.0.1:" + server.address.port)
            val userId = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), "101")
            val reply = BaseAPIUrl().getBaseUrl().create(APIInterface::class.java).getNotificationCount(userId).execute()
            assertTrue(reply.isSuccessful)
            // An empty 200 reply counts as successful but yields a null body, which callers of
            // getNotificationCount have to handle.
            assertNull(reply.body())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun navigationParcelsSurviveAParcel() {
        val mail = ExpandableParcel("02/11/2026", "Visa", "Lodged", "Hello", true, "Iris Fenwick", "42")
        val user = ChatUsersParcel().apply {
            id = "102"; fname = "Otto"; lname = "Brindle"; image = "otto.png"; count = "1"; status = "offline"; file_code = "BEE-1002"
        }
        val parcel = Parcel.obtain()
        mail.writeToParcel(parcel, 0)
        user.writeToParcel(parcel, 0)
        // Both objects are written one after the other into the same parcel, so after rewinding to
        // position 0 they must be read back in the same order.
        parcel.setDataPosition(0)
        val mailBack = ExpandableParcel.createFromParcel(parcel)
        val userBack = ChatUsersParcel.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(listOf("02/11/2026", "Visa", "Lodged", "Hello", "true", "Iris Fenwick", "42"), mailBack.run {
            listOf(date, process, processDetail, message, isReply.toString(), fromName, message_id) })
        assertEquals(listOf("102", "Otto", "Brindle", "otto.png", "1", "offline", "BEE-1002"), userBack.run {
            listOf(id, fname, lname, image, count, status, file_code) })
    }

    @Test
    fun loginClearsApartFromInstallStateAndDeviceId() {
        val details = CommonDetails()
        fun login() = details.run {
            listOf(getUserId(app), getUserName(app), getFileNo(app), getPassword(app), getConsultant(app),
                getProfilePic(app), getLoginType(app), getCCId(app))
        }
        // The eight arguments line up with the eight getters in login(), in order.
        details.setUserDetailsInPreference(app, "101", "nora.quill@example.com", "BEE-1001", "pw", "Example", "nora.png", "b", "523")
        details.setLogoutStatus(app, true)
        details.setInstallStatusInPreference(app, true)
        details.setDeviceIdInPreference(app, "device-1")
        assertEquals(listOf("101", "nora.quill@example.com", "BEE-1001", "pw", "Example", "nora.png", "b", "523"), login())
        assertTrue(details.getLogoutStatus(app))

        // clearSharedPreferenceDetails blanks all eight login fields and resets the logout status,
        // but the install status survives it.
        details.clearSharedPreferenceDetails(app)
        assertEquals(List(8) { "" }, login())
        assertFalse(details.getLogoutStatus(app))
        assertTrue(details.getInstallStatus(app))

        // clearInstallationPref resets the install status, while the device id survives both
        // clearing calls.
        details.clearInstallationPref(app)
        assertFalse(details.getInstallStatus(app))
        assertEquals("device-1", details.getDeviceId(app))
    }
}
