// Stand-in for cn.trinea's AutoScrollViewPager, which no registry serves: the app only inflates
// it (the stories row of the social feed), so it is a ViewPager that can be inflated from XML.
package cn.trinea.android.view.autoscrollviewpager

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

class AutoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs)
