package com.pelvenix.bee.model

/**
 * A sent_items row is the same record as an inbox row.
 */
typealias SentItemDetails = MessageDetails
