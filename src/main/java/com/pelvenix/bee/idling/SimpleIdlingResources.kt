/*
 * Lets a test tell Espresso whether the app is busy. setIdleState stores the flag that Espresso
 * polls through isIdleNow, and each time it is set to idle it notifies the callback Espresso
 * registered.
 */
package com.pelvenix.bee.idling

import android.support.test.espresso.IdlingResource

import java.util.concurrent.atomic.AtomicBoolean

class SimpleIdlingResources : IdlingResource {

    private lateinit var mResourceCallback: IdlingResource.ResourceCallback

    /**
     * Starts true, so Espresso treats the app as idle until setIdleState(false) is called.
     */
    private val mIdleNow = AtomicBoolean(true)

    override fun getName(): String {
        return this::class.java.name
    }

    override fun isIdleNow(): Boolean {
        return mIdleNow.get()
    }

    /**
     * A null callback throws instead of being stored.
     */
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {
        if (callback != null) {
            mResourceCallback = callback
        } else {
            throw NullPointerException()
        }
    }

    fun setIdleState(mIdle: Boolean) {
        mIdleNow.set(mIdle)
        // The callback is only present once Espresso has registered this resource
        if (mIdle && ::mResourceCallback.isInitialized) {
            mResourceCallback.onTransitionToIdle()
        }
    }
}
