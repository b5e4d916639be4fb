/*
 * Drives the payment screen of MainActivity under Robolectric against the test backend and checks
 * what the screen lists and sums. openPayments signs in, opens the screen from the drawer and
 * waits for its fragment to resume. Replies arrive asynchronously, so each test then waits on view
 * state before asserting. The tests cover the listed rows and totals, switching plans, the spinner
 * adapter on its own, error replies, leaving mid-request and coming back to the screen. Some tests
 * first change the backend through its failing and holding sets, or restart it with edited seed
 * JSON.
 */
package com.pelvenix.bee

import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView

import com.google.gson.JsonParser
import com.pelvenix.bee.activities.MainActivity

import com.pelvenix.bee.adapters.CustomSpinnerAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class PaymentTest : AppTest() {

    /**
     * Call this before reading any payment view: the Payment fragment exists only once the drawer
     * selection is handled. The wait ends when the fragment resumes, not when its data arrives.
     */
    private fun openPayments(): MainActivity {
        signInNora()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_payment))
        waitUntil("the payment screen") { main.supportFragmentManager.findFragmentByTag("Payment")?.isResumed == true }
        return main
    }

    /**
     * Reads the text of a TextView found by id below view; a missing id throws here, because
     * findViewById then gives null.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Gives the header and value texts of total, paid and balance in that order. The views are
     * looked up from the window's root, so they are found wherever the fragment put them.
     */
    private fun summary(main: MainActivity) = listOf(R.id.txtTotHd, R.id.edtTot, R.id.txtPaidHd, R.id.edtPaid, R.id.txtBalHd, R.id.edtBal)
        .map { text(main.window.decorView, it) }

    @Test
    fun drawerPaymentShowsThePlanPaymentsAndTotals() {
        val main = openPayments()
        val rv = main.findViewById<RecyclerView>(R.id.recyclerPayment)
        // Three rows together with a hidden rlSpinner show that the payment reply has been bound,
        // not only that an adapter exists.
        waitUntil("the payments") { rv.adapter?.itemCount == 3 && main.findViewById<View>(R.id.rlSpinner).visibility == View.GONE }
        // RecyclerView adds its row views only during layout. The list is therefore measured and
        // laid out at an exact 1080 by 4000 pixels, which is tall enough for all three rows to
        // become children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        val rows = (0 until rv.childCount).map { i ->
            listOf(R.id.txtStgNo, R.id.txtStgName, R.id.txtDate, R.id.txtCurrency, R.id.txtStatus, R.id.txtAmt).map { text(rv.getChildAt(i), it) }
        }
        // Rows come back ordered by p_order 1, 3, 5, and each shows its stage, due date, currency,
        // paid state and amount.
        assertEquals(listOf(
            listOf("1", "Service Fee", "05-03-2026", "USD", "Paid", "1500"),
            listOf("3", "Application Fee", "10-05-2026", "USD", "Not Paid", "1000"),
            listOf("5", "Final Payment", "30-09-2026", "USD", "Not Paid", "2500")), rows)
        // The total 5000 is 1500 + 1000 + 2500, and with only the first row paid the balance is
        // 5000 - 1500 = 3500.0. Paid and balance carry a .0 that the total lacks, so the client
        // computes them.
        assertEquals(listOf("Total (USD)", "5000", "Paid (USD)", "1500.0", "Balance (USD)", "3500.0"), summary(main))
        // The spinner's selected view shows the first plan, so the screen opens on plan position
        // 0.
        assertEquals("Student Visa - Example Land", text(main.findViewById<Spinner>(R.id.spinner).selectedView, R.id.txtListItem))
    }

    @Test
    fun anotherPlanSumsAllItsPaidAmountsUnderItsCurrency() {
        // Edits a copy of the seed before restarting the backend: the second plan's second payment
        // gets status "2", which the backend counts as paid.
        val json = JsonParser().parse(seed).asJsonObject
        json.getAsJsonArray("plans")[1].asJsonObject.getAsJsonArray("payments")[1].asJsonObject.addProperty("status", "2")
        startBackend(json.toString())
        val main = openPayments()
        // This wait lets the first plan's load finish before the switch, so the later wait for
        // 1200 can only be met by the second plan's reply.
        waitUntil("the first plan's totals") { text(main.window.decorView, R.id.edtTot) == "5000" }
        main.findViewById<Spinner>(R.id.spinner).setSelection(1, false)
        waitUntil("the second plan's totals") { text(main.window.decorView, R.id.edtTot) == "1200" }
        // With the edited payment, the second plan's paid amounts reach its 1200 total, so the
        // balance is 1200 - 1200 = 0.0. The headers show that plan's currency, EUR.
        assertEquals(listOf("Total (EUR)", "1200", "Paid (EUR)", "1200.0", "Balance (EUR)", "0.0"), summary(main))
    }

    @Test
    fun theSpinnerAdapterShowsItsItemsInTheDropDown() {
        // The adapter is built directly with two items and no screen. getDropDownView gets a null
        // convertView, so it has to make a new row for position 1 in the FrameLayout parent.
        val adapter = CustomSpinnerAdapter(app, R.layout.spinneradapterpayment, arrayOf("Plan A", "Plan B"))
        assertEquals("Plan B", text(adapter.getDropDownView(1, null, FrameLayout(app)), R.id.txtListItem))
    }

    /**
     * Treats the screen as unlocked when rlMessage is enabled and rlSpinner is gone. The error
     * tests and the return test use this as the sign that a request has ended.
     */
    private fun unlocked(main: MainActivity) =
        main.findViewById<View>(R.id.rlMessage).isEnabled && main.findViewById<View>(R.id.rlSpinner).visibility == View.GONE

    @Test
    fun planErrorReplyOrNoPlansLeaveTheScreenUnlocked() {
        // getUserPlans is put in the failing set before the screen opens, so the very first plans
        // request gets the error reply.
        backend.failing.add("getUserPlans")
        val main = openPayments()
        waitUntil("the screen after the plans fail") { unlocked(main) }
        // Clearing the failing set keeps the plans error out of the no-plans case that follows.
        backend.failing.clear()
        startBackendWithout("plans")
        val noPlans = openPayments()
        waitUntil("the screen without plans") { unlocked(noPlans) }
    }

    @Test
    fun paymentErrorReplyOrLeavingBeforeThePaymentsArriveDoesNotCrash() {
        // Here the plans load normally and only the payment call fails.
        backend.failing.add("payment")
        val main = openPayments()
        waitUntil("the screen after the payments fail") { unlocked(main) }
        backend.failing.clear()
        // Payment replies are now held at the backend until release(), so this second screen loads
        // its plans and then waits on its payments.
        backend.holding.add("payment")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().onNavigationItemSelected(controller.get().findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_payment))
        // Two spinner entries show that the plans reply was handled, so the payment request is the
        // one that can still be held.
        waitUntil("the plans") { controller.get().findViewById<Spinner>(R.id.spinner)?.adapter?.count == 2 }
        // The activity is destroyed while the payment reply is held. release() then lets the reply
        // arrive after the destroy, and settle() runs whatever the reply schedules; the test
        // passes as long as nothing throws.
        controller.pause().stop().destroy()
        backend.release()
        settle()
    }

    @Test
    fun returningToTheScreenListsEachPlanOnce() {
        val main = openPayments()
        // The test waits for the full first load so that the count after returning is compared
        // against a completed list.
        waitUntil("the payments") { unlocked(main) && main.findViewById<RecyclerView>(R.id.recyclerPayment).adapter?.itemCount == 3 }
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_profile))
        waitUntil("the profile") { main.supportFragmentManager.findFragmentByTag("Profile")?.isResumed == true }
        // Back leaves the profile and returns to the payment screen, which loads its plans again.
        main.onBackPressed()
        waitUntil("the payments again") { main.findViewById<RecyclerView>(R.id.recyclerPayment)?.adapter?.itemCount == 3 }
        // This user has two plans, so a count of 2 after returning shows the plans were not added
        // to the spinner a second time.
        assertEquals(2, main.findViewById<Spinner>(R.id.spinner).adapter.count)
    }
}
