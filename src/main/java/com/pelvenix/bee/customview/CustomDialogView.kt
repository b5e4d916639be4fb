/*
 * Fills the shared dialog_view layout with a PriorityDetails stage's name and description in place
 * of the window title, and makes the one button a close button.
 */
package com.pelvenix.bee.customview

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.model.PriorityDetails

/**
 * Shows a tapped stage's name and description, with a button that closes it.
 */
class CustomDialogView(context: Context, private val details: PriorityDetails) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content is set.
        setContentView(R.layout.dialog_view)
        findViewById<TextView>(R.id.txtDialogTitle).text = details.stage_name
        findViewById<TextView>(R.id.txtDialogMessage).text = details.description
        // Unlike the credential dialog, this one stays cancelable, so back or an outside tap also
        // closes it.
        val btnDialog = findViewById<Button>(R.id.btnDialog)
        btnDialog.setText(R.string.close)
        btnDialog.setOnClickListener { dismiss() }
    }
}
