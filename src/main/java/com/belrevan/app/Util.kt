package com.belrevan.app

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Util {
    /**
     * The app hash that SMS Retriever messages end with: SHA-256 of "<package> <signing
     * certificate as hex>", its first 9 bytes in Base64 without padding, cut to 11 characters.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun getOtpSignature(context: Context): String {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val appInfo = context.packageName + " " + info.signatures!![0].toCharsString()
        val hash = MessageDigest.getInstance("SHA-256").digest(appInfo.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(hash.copyOf(9), Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11)
    }
}
