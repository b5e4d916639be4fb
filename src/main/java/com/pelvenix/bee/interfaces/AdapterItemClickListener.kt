/*
 * Single-method callback that receives an item id, its list position and a status string.
 */
package com.pelvenix.bee.interfaces

interface AdapterItemClickListener {
    fun onItemClick(id: String, position: Int, status: String)
}
