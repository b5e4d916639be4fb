/*
 * Groups notification items under one heading string for the expandable recycler view library.
 */
package com.pelvenix.bee.model

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

class ExpandableNotifDetails(head: String, items: ArrayList<ExpandableParcelNotification>) : ExpandableGroup<ExpandableParcelNotification>(head, items) {
}
