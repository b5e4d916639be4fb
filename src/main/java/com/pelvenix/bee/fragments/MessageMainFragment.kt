/*
 * Hosts the inbox and sent-items tabs above a child container, plus a compose button. newInstance
 * packs tab and role into arguments, and onCreate reads them back. onCreateView adds both tabs,
 * selecting the one equal to tab, routes later selections to showTab, and shows the initial tab
 * itself. The compose button hands a ComposeMailFragment carrying role to the host activity's
 * replaceFragment under the tag "Compose".
 */
package com.pelvenix.bee.fragments

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity

/**
 * The messages screen: the inbox (tab 0) and sent items (tab 1), and a compose action. role is
 * handed to each child, and picks the host activity for the compose screen.
 */
class MessageMainFragment : Fragment() {

    /**
     * Stays 0, the inbox, when no arguments were set.
     */
    private var tab = 0
    /**
     * Any role other than "user" or "consultant", including this empty default, leaves the compose
     * button without effect.
     */
    private var role = ""

    companion object {
        fun newInstance(tab: Int, role: String): MessageMainFragment {
            val args = Bundle()
            args.putInt("tab", tab)
            args.putString("role", role)
            val fragment = MessageMainFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            tab = arguments!!.getInt("tab")
            role = arguments!!.getString("role", "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = View.inflate(context, R.layout.message_main_fragment, null)
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.inbox), tab == 0)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.sentitems), tab == 1)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(selected: TabLayout.Tab) {
                showTab(selected.position)
            }

            override fun onTabUnselected(unselected: TabLayout.Tab) {
            }

            override fun onTabReselected(reselected: TabLayout.Tab) {
            }
        })
        view.findViewById<View>(R.id.rlCompose).setOnClickListener {
            val fragment = ComposeMailFragment.newInstance()
            fragment.arguments!!.putString("role", role)
            // The context cast expects the host to match role: MainActivity for "user",
            // ConsultantActivity for "consultant".
            if (role == "user") {
                (context as MainActivity).replaceFragment(fragment, "Compose")
            } else if (role == "consultant") {
                (context as ConsultantActivity).replaceFragment(fragment, "Compose")
            }
        }
        // The listener was attached after the tabs were added, so the initial selection did not
        // reach showTab; this call shows the starting tab.
        showTab(tabLayout.selectedTabPosition)
        return view
    }

    /**
     * Each tab keeps its own fragment, only hidden while the other shows, so a list request in
     * flight still finds its fragment attached.
     */
    private fun showTab(position: Int) {
        val transaction = childFragmentManager.beginTransaction()
        // Hides every child first, so only the tab chosen below is left visible.
        childFragmentManager.fragments.forEach { transaction.hide(it) }
        // Tab fragments are tagged "tab0" or "tab1" by position. The first visit adds the
        // fragment, and later visits re-show the same instance.
        val shown = childFragmentManager.findFragmentByTag("tab$position")
        if (shown != null) {
            transaction.show(shown)
        } else {
            // Position 1 is sent items; any other position gets the inbox.
            val fragment = if (position == 1) SendMessageFragment.newInstance() else MessageFragment.newInstance()
            fragment.arguments!!.putString("role", role)
            transaction.add(R.id.tabContainer, fragment, "tab$position")
        }
        // commit is asynchronous, so the change applies on a later pass of the main looper.
        transaction.commit()
    }
}
