/*
 * Calls MyFirebaseMessagingService's callbacks directly and checks what the app keeps and shows:
 * the saved token, the script sent to an open page, the notification-permission request and the
 * posted notification. Each RemoteMessage is built from a Bundle under the keys FCM uses, with the
 * "link" entry added only when one is given. A posted notification's content intent is taken from
 * its shadow and started in turn, which links the push path to the main activity.
 */
package com.jallaza

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Firebase Cloud Messaging is played by calling the service as FCM does
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file and key that the activity reads the token from.
     */
    private val prefs = app.getSharedPreferences("jallaza", Context.MODE_PRIVATE)
    /**
     * JUnit makes a new instance for each test, so each test gets its own created service.
     */
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    @Before
    fun config() = configure()

    private fun message(link: String?) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        putString("gcm.notification.title", "New grade")
        putString("gcm.notification.body", "Your essay was graded")
        if (link != null) putString("link", link)
    })

    /**
     * single() fails unless exactly one notification was posted.
     */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    @Test
    fun newTokenIsSavedAndReachesTheOpenPage() {
        val activity = startMain().get()
        service.onNewToken("tok-2")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("tok-2", prefs.getString("push_token", ""))
        // An open page gets the new token as a single-quoted assignment, and a
        // notification-permission request follows.
        assertEquals("window.fcmToken = 'tok-2';", activity.webView.lastEvaluatedJavascript)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun notificationPermissionIsAskedOnceWhenATokenExists() {
        // With no token stored, no permission is asked for.
        assertNull(shadowOf(startMain().get()).lastRequestedPermission)

        prefs.edit().putString("push_token", "tok-1").commit()
        val first = startMain().get()
        val asked = shadowOf(first).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0])
        // Denying is remembered, so the next start does not ask again.
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        assertNull(shadowOf(startMain().get()).lastRequestedPermission)
    }

    @Test
    fun messageNotifiesAndItsTapOpensTheLink() {
        service.onMessageReceived(message(SITE + "grades/4"))
        val notification = posted()
        assertEquals(MyFirebaseMessagingService.DEFAULT_CHANNEL_ID, notification.channelId)
        assertEquals("New grade", shadowOf(notification).contentTitle)

        // The tap intent targets the main activity, and starting it loads the pushed link.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainWebViewActivity::class.java.name, tap.component!!.className)
        val activity = startMain(tap).get()
        assertEquals(SITE + "grades/4", activity.webView.lastLoadedUrl)

        service.onMessageReceived(message(null))
        // A message without a link still carries the extra, as an empty string.
        assertEquals("", shadowOf(posted().contentIntent).savedIntent.getStringExtra("link"))
    }
}
