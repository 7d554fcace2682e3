/*
 * Handles Firebase Cloud Messaging callbacks. New tokens go to Store under FCM_TOKEN for the web
 * bridge. Each data message posts a high-priority heads-up notification under its own id plus a
 * low-priority group summary keyed by the group name, so messages in one group stack under one
 * summary. Tapping either reopens MainActivity with the message's intentPath as an extra.
 */
package com.belrevan.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseService: FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // An empty token is skipped, so a stored token is never overwritten with a blank one.
        if(token.isNotEmpty()) {
            Store.put("FCM_TOKEN", token);
            Log.d("XDebug", "New token: $token")
        }
    }

    private fun showNotification(title: String, body: String) {
        Log.d("devtag","notif trace: $title")
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Only data payloads are handled: a message with no data fields posts nothing, and missing
        // keys become empty strings.
        if (remoteMessage.data.isEmpty()) return

        val title = remoteMessage.data["title"] ?: ""
        val body = remoteMessage.data["message"] ?: ""
        val group = remoteMessage.data["group"] ?: ""
        val image = remoteMessage.data["image"] ?: ""
        val intentPath = remoteMessage.data["intentPath"] ?: ""

        showNotification2(title,body,group,image,intentPath)
    }


    fun showNotification2(title:String,message:String,group:String,image:String,intentPath:String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK replaces any running task, so MainActivity.onCreate runs
            // again and stores the new intentPath.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("intentPath", intentPath)
        }

        // Intent matching ignores extras, so a request code from the time gives each message its
        // own PendingIntent, and each tap opens its own intentPath.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        var bitmap: Bitmap? = null
        // submit().get() blocks for up to the 1500 ms timeout; onMessageReceived runs off the main
        // thread, so the wait is allowed here.
        try {
            bitmap = Glide.with(this)
                .asBitmap()
                .load(image)
                .timeout(1500)
                .submit()
                .get()
        } catch (e: Exception) {
            // Fall back to the app icon when the image can't be loaded
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher_foreground)
        }

        // Headsup Notification - single per FCM
        val headsupNotification = NotificationCompat.Builder(this, MainActivity.CHANNEL_HEADSUP)
            .setSmallIcon(R.drawable.ic_app_logo)
            .setLargeIcon(bitmap)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(group)
            .setGroupSummary(false)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .build()

        // A millisecond timestamp as the id keeps each heads-up separate instead of replacing the
        // previous one.
        val headsupNotifId = System.currentTimeMillis().toInt()
        notificationManager.notify(headsupNotifId, headsupNotification)

        val summaryNotification = NotificationCompat.Builder(this, MainActivity.CHANNEL_SUMMARY)
            .setSmallIcon(R.drawable.ic_app_logo)
            .setLargeIcon(bitmap)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setGroup(group)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            .build()

        // The id comes from the group string, so each later message in the same group replaces
        // that group's summary rather than adding another.
        notificationManager.notify(group.hashCode(), summaryNotification)
    }

}
