/*
 * Builds a titleless dialog from the shared dialog_view layout, filled with the credential-change
 * title and message. Its single button dismisses the dialog, then calls callLogout on the host
 * when the host is a MainActivity or ConsultantActivity.
 */
package com.pelvenix.bee.customview

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.pelvenix.bee.R
import com.pelvenix.bee.activities.ConsultantActivity
import com.pelvenix.bee.activities.MainActivity

/**
 * Shown when the stored login is refused: the login details have changed, and the button logs out.
 */
class CredentialChangeDialogView(private val host: Context) : Dialog(host) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_view)
        // Back presses and outside taps do not close it, so the button is the user's way out.
        setCancelable(false)
        findViewById<TextView>(R.id.txtDialogTitle).setText(R.string.credentialtitle)
        findViewById<TextView>(R.id.txtDialogMessage).setText(R.string.credentialchanged)
        val btnDialog = findViewById<Button>(R.id.btnDialog)
        btnDialog.setText(R.string.logout)
        btnDialog.setOnClickListener {
            dismiss()
            // For any other host context, the click only dismisses the dialog.
            if (host is MainActivity) {
                host.callLogout()
            } else if (host is ConsultantActivity) {
                host.callLogout()
            }
        }
    }
}
