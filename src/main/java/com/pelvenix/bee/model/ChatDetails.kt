/*
 * Plain holder of a chat entry's type, message and time; without annotations, Gson would match its
 * fields to JSON keys by their own names.
 */
package com.pelvenix.bee.model

class ChatDetails {
    var type: String = ""
    var message: String = ""
    var date_time: String = ""
}
