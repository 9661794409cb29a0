/*
 * Runs the in-app update check of MainWebViewActivity against the Play library's
 * FakeAppUpdateManager. A shadow of AppUpdateManagerFactory returns the fake for any context, and
 * instrumentedPackages lets Robolectric shadow that library class. The Flow subclass launches an
 * intent sender through the activity's launcher, so the shadow activity records an
 * IntentSenderRequest whose result a test can feed back. Each test sets the fake's state, starts
 * the activity and runs the main looper.
 */
package com.jallaza

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateOptions
import android.os.Looper
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog

// The Play Store is played by the Play library's own FakeAppUpdateManager
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdateTest.PlayStore::class], instrumentedPackages = ["com.google.android.play.core.appupdate"])
class UpdateTest {
    @Implements(AppUpdateManagerFactory::class)
    class PlayStore {
        companion object {
            /**
             * Set before each test and before any activity starts; create returns it whatever the
             * context.
             */
            lateinit var manager: FakeAppUpdateManager

            @JvmStatic
            @Implementation
            fun create(context: Context): AppUpdateManager = manager
        }
    }

    // The fake never launches the flow, so it never hands a result back; the real manager launches
    // Play's intent sender through the app's launcher, and this does the same with a stand-in one
    class Flow(private val context: Context) : FakeAppUpdateManager(context) {
        override fun startUpdateFlowForResult(
            info: AppUpdateInfo,
            launcher: ActivityResultLauncher<IntentSenderRequest>,
            options: AppUpdateOptions
        ): Boolean {
            // FLAG_IMMUTABLE is given because recent Android versions require a PendingIntent to
            // state its mutability.
            val sender = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
            launcher.launch(IntentSenderRequest.Builder(sender).build())
            // The super call still runs, so the fake records that the immediate flow is visible.
            return super.startUpdateFlowForResult(info, launcher, options)
        }
    }

    @Before
    fun start() {
        configure()
        // A new fake for each test, so no update state carries over.
        PlayStore.manager = Flow(RuntimeEnvironment.getApplication())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun noUpdateShowsNothing() {
        startMain()
        idle()
        // With no update, no flow is shown and no dialog appears.
        assertFalse(PlayStore.manager.isImmediateFlowVisible)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun availableUpdateStartsTheImmediateFlowAndAFailedOneOffersRetry() {
        // Version code 2 with an immediate update allowed.
        PlayStore.manager.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        val activity = startMain().get()
        idle()
        assertTrue(PlayStore.manager.isImmediateFlowVisible)

        PlayStore.manager.userRejectsUpdate()
        val flow = shadowOf(activity).lastIntentSenderRequest
        // The result is fed back under the request code the activity launched with, so its result
        // handler runs.
        shadowOf(activity).callOnActivityResult(flow.requestCode, Activity.RESULT_CANCELED, null)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A cancelled flow makes the activity show an "Update Failed" dialog.
        assertEquals("Update Failed", shadowOf(dialog).title)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button checks again and starts the immediate flow anew.
        assertTrue(PlayStore.manager.isImmediateFlowVisible)
    }
}
