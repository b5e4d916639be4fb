package com.pelvenix.bee.customview

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.pelvenix.bee.R

/**
 * Tells how many messages are unread; its button opens the messages screen through the host
 * activity's "MandatoryMessage" route.
 */
class MandatoryMessageDialogView(private val host: Context, private val count: String) : Dialog(host) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_view)
        setCancelable(false)
        findViewById<TextView>(R.id.txtDialogTitle).setText(R.string.unreadtitle)
        findViewById<TextView>(R.id.txtDialogMessage).text = context.getString(R.string.unreadmessages, count)
        val btnDialog = findViewById<Button>(R.id.btnDialog)
        btnDialog.setText(R.string.openmessages)
        btnDialog.setOnClickListener {
            dismiss()
            // The host is singleTop, so this reaches its onNewIntent and onPostResume
            val intent = Intent(host, host.javaClass)
            intent.putExtra("classname", "MandatoryMessage")
            host.startActivity(intent)
        }
    }
}
