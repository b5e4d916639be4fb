/*
 * Opens the social feed from the dashboard button, checks how its nine posts are laid out and
 * checks that sharing a post sends it as plain text.
 */
package com.pelvenix.bee

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View

import com.pelvenix.bee.activities.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SocialTest : AppTest() {

    @Test
    fun dashboardButtonOpensNinePostsWithStoriesAndAdsAndShareSendsThePost() {
        signInNora()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the dashboard") { main.findViewById<View>(R.id.fabBtn) != null }
        main.findViewById<View>(R.id.fabBtn).performClick()
        waitUntil("the social feed") { main.supportFragmentManager.findFragmentByTag("social")?.isResumed == true }
        val posts = main.findViewById<RecyclerView>(R.id.rv_posts)
        // Row views exist only after layout, so the list is laid out 40000 pixels high to make all
        // nine posts children.
        posts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        posts.layout(0, 0, 1080, 40000)
        assertEquals(9, posts.childCount)
        fun rowsShowing(id: Int) = (0 until posts.childCount).filter { posts.getChildAt(it).findViewById<View>(id).visibility == View.VISIBLE }
        assertEquals(listOf(0), rowsShowing(R.id.rlFirstStories))
        // Only row 0 has the first-stories block, while rows 1, 5 and 8 show both the stories
        // block and the ad block.
        assertEquals(listOf(1, 5, 8), rowsShowing(R.id.rlStories))
        assertEquals(listOf(1, 5, 8), rowsShowing(R.id.rlAds))

        posts.getChildAt(3).findViewById<View>(R.id.rlShare).performClick()
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        // The expected text is the post's first 30 characters, then "..." and two spaces, then a
        // newline and the download line.
        assertEquals("Duis aute irure dolor in repre...  \nDownload app for more information", share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
