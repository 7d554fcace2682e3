/*
 * Exposes native values and actions to the page's JavaScript. Values that FirebaseService and
 * MainActivity put in Store are read back here, and the SMS helpers use whichever MainActivity is
 * currently registered.
 */
package com.belrevan.app

import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import com.google.android.gms.auth.api.phone.SmsRetriever
import java.security.NoSuchAlgorithmException

class AndroidInterface() {
    @JavascriptInterface
    fun getFcmToken(): String {
        return Store.get<String?>("FCM_TOKEN") ?: ""
    }

    @JavascriptInterface
    @Throws(NoSuchAlgorithmException::class)
    fun getOtpHash(): String {
        return Util.getOtpSignature(MainActivity.getInstance())
    }

    @JavascriptInterface
    fun getDeviceModel(): String {
        return Build.MODEL
    }

    @JavascriptInterface
    fun getIntentPath(): String {
        var intentPath = Store.get<String?>("INTENT_PATH");
        if (intentPath == null) intentPath = ""
        // Removing the key makes the path one-shot: a second call returns an empty string until
        // MainActivity stores another.
        Store.remove("INTENT_PATH");
        return intentPath;
    }

    @JavascriptInterface
    fun startSmsRetriever(): Boolean {
        val client = SmsRetriever.getClient(MainActivity.getInstance());
        client.startSmsRetriever()
            .addOnSuccessListener {
                Log.d("XDebug", "success SmsRetriever")
            }
            .addOnFailureListener { }.addOnCanceledListener { }
        return true;
    }
}
