package net.evvalix.protect

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartCreatesChannelsAndOpensTheWizard() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(
            setOf(Notifier.CHANNEL_ID, CallNotifications.CHANNEL_INCOMING, CallNotifications.CHANNEL_ONGOING),
            nm.notificationChannels.map { it.id }.toSet()
        )
        assertTrue(DiagLog.read(app).contains("app_demarree"))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
        assertEquals(WizardActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
