/*
 * Handles the SMS Retriever "retrieved" broadcast after logging and toasting every received
 * action. It reads a Status from the intent extras and branches on its code: on success it logs
 * and toasts the SMS text, and on any other code it toasts "error" with that code.
 */
package com.belrevan.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsRetrieverBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("alex", "SmsRetrieverBroadcast onReceive")
        Log.d("alex", intent?.action.toString())
        Toast.makeText(context, "onReceive", Toast.LENGTH_SHORT).show()

        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent?.action) {
            Log.d("alex", "SmsRetrieverBroadcast trace")

            val extras = intent.extras
            // On Android 13 and above the typed Parcelable lookup is used; below it the raw extra
            // is read, and the safe cast makes a missing or non-Status value null.
            val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras?.getParcelable<Status>(SmsRetriever.EXTRA_STATUS)
            } else {
                extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
            }
            Toast.makeText(context, intent.action.toString(), Toast.LENGTH_SHORT).show()

            // A missing status yields a null code, which reaches the else branch and shows "error
            // null".
            when (status?.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Get SMS message contents
                    val message = extras?.getString(SmsRetriever.EXTRA_SMS_MESSAGE)
                    Log.d("alex", message.toString())
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }

                else -> {
                    Toast.makeText(
                        context,
                        "error " + status?.statusCode,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
