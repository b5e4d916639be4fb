/*
 * Two-hook callback: implementers supply enableView and showHelpView, which take no arguments and
 * return nothing.
 */
package com.pelvenix.bee.interfaces

interface CallFinishListener {
    fun enableView()
    fun showHelpView()
}
