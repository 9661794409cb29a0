/*
 * Handles Firebase Cloud Messaging events. An incoming message with a notification payload is
 * shown as a system notification that opens MainWebViewActivity with the message's link. A
 * refreshed token is written to shared preferences and posted to pushNotificationToken, which
 * other code can observe.
 */
package com.jallaza

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.w(TAG, String.format("RUNNING MESSAGE IN BACKGROUND: %s", remoteMessage.data.toString()))
        // A missing link becomes an empty string. Data-only messages with no notification payload
        // are logged but not shown.
        val link = remoteMessage.data["link"] ?: ""
        remoteMessage.notification?.let {
            sendNotification(it, link)
            Log.d(TAG, "Message Notification Body: " + it.body)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")

        // Save the new token to SharedPreferences
        val sharedPref = application.getSharedPreferences("jallaza", Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putString("push_token", token)
            apply()
        }
        // postValue hands the token to observers on the main thread, whichever thread this
        // callback runs on.
        pushNotificationToken.postValue(token)
    }

    private fun sendNotification(notification: RemoteMessage.Notification, link: String) {
        val intent = Intent(this, MainWebViewActivity::class.java)
        intent.putExtra("link", link)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses the same
        // PendingIntent, so its extras are replaced by the newest link. FLAG_ONE_SHOT lets it fire
        // only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Notifications with the same title are grouped together.
        val notificationBuilder = NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_status_bar_notification)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setGroup(notification.title)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        val notificationManager: NotificationManager =  getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears all of this app's shown notifications first, so only the newest message stays
        // visible.
        notificationManager.cancelAll()
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        // The channel is created again for every message. The channel ID stays fixed, and the
        // description is set to the latest body.
        val channel = NotificationChannel(
            DEFAULT_CHANNEL_ID,
            "Campus Notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description = notification.body
        channel.enableVibration(true)
        channel.setSound(defaultSoundUri, audioAttributes)
        notificationManager.createNotificationChannel(channel)
        // The tag is the current time in milliseconds and the id is 0, so each posted notification
        // gets its own tag.
        notificationManager.notify(System.currentTimeMillis().toString(), 0, notificationBuilder.build())
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
        const val DEFAULT_CHANNEL_ID = "fcm_default_channel"
        /**
         * Holds the most recent token for observers. It stays empty until onNewToken runs in this
         * process.
         */
        val pushNotificationToken = MutableLiveData<String>()
    }
}
