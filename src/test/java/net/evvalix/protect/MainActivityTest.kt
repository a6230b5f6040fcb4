/*
 * Drives MainActivity under Robolectric against the local API replacement, and checks what its
 * status screen shows and what each button starts. Most tests first point the app's api_base
 * setting with ApiStub.point, then build the activity through launch(). Text that depends on the
 * API is filled after a background round trip, so those checks go through waitFor, which idles the
 * main looper until the text appears or fails after ten seconds. Numbers seeded with
 * ApiStub.report are reported from freshly registered devices, so each report counts as a separate
 * reporter.
 */
package net.evvalix.protect

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Marks the wizard done before building, so MainActivity keeps its own screen. Without this,
     * the first-start test shows that it forwards to WizardActivity and finishes. setup() runs the
     * lifecycle up to resumed and visible.
     */
    private fun launch(): MainActivity {
        Setup.setWizardDone(app)
        return Robolectric.buildActivity(MainActivity::class.java, launcher("Evvalix Protect")).setup().get()
    }

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun firstStartCreatesChannelsAndOpensTheWizard() {
        // No activity has been built yet in this test, so the three channels and the startup log
        // entry must already exist once the application has started. The channels are compared by
        // id as a set, so their order is not checked.
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(
            setOf(Notifier.CHANNEL_ID, CallNotifications.CHANNEL_INCOMING, CallNotifications.CHANNEL_ONGOING),
            nm.notificationChannels.map { it.id }.toSet()
        )
        assertTrue(DiagLog.read(app).contains("app_demarree"))
        // The home-screen entry labelled Evvalix Protect must resolve to MainActivity. The wizard
        // is reached here because no Setup.setWizardDone call comes before this build.
        val launch = launcher("Evvalix Protect")
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // Only create() is run. The activity has already started WizardActivity and marked itself
        // finishing by the time create() returns.
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
        assertEquals(WizardActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun statusShowsRolesOverlayAndApi() {
        ApiStub.point()
        // The app holds only the call-screening role, so txtRole reads as on while the dialer role
        // and the overlay permission stay off.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_CALL_SCREENING, app.packageName, Process.myUserHandle())
        val a = launch()
        assertEquals(app.getString(R.string.role_on), text(a, R.id.txtRole))
        assertEquals(app.getString(R.string.dialer_off), text(a, R.id.txtDialer))
        assertEquals(app.getString(R.string.overlay_off), text(a, R.id.txtOverlay))
        assertTrue(texts(a.window.decorView).contains(app.getString(R.string.disclaimer)))
        // The wait ends on the registration wording. The check then confirms that a token was kept
        // where a new ApiClient instance can read it back.
        waitFor("api state") { text(a, R.id.txtApi).endsWith("appareil enregistré.") }
        assertTrue(ApiClient(app).hasToken())
    }

    @Test
    fun unreachableApiIsShown() {
        // Nothing is expected to answer at this loopback port, so the API status must end in the
        // unreachable wording within waitFor's ten seconds.
        ApiStub.point("http://127.0.0.1:1/api/protect/v1")
        val a = launch()
        waitFor("api state") { text(a, R.id.txtApi).contains("injoignable") }
    }

    @Test
    fun settingsButtonsOpenTheirScreens() {
        ApiStub.point()
        val a = launch()
        // Reading the next started intent from the shadow consumes it, so each assert must follow
        // its own click in the same order. The two role requests are started for a result, so they
        // come from nextStartedActivityForResult.
        val sa = shadowOf(a)
        a.findViewById<TextView>(R.id.btnRole).performClick()
        val role = sa.nextStartedActivityForResult.intent
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.action)
        assertEquals(RoleManager.ROLE_CALL_SCREENING, role.getStringExtra(Intent.EXTRA_ROLE_NAME))
        a.findViewById<TextView>(R.id.btnDialerRole).performClick()
        assertEquals(RoleManager.ROLE_DIALER, sa.nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        a.findViewById<TextView>(R.id.btnOverlay).performClick()
        sa.nextStartedActivity.let {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }
        // The permissions button asks for the contact permissions plus notifications in a single
        // request, in that order.
        a.findViewById<TextView>(R.id.btnPerms).performClick()
        assertEquals(
            (Setup.CONTACT_PERMS + Manifest.permission.POST_NOTIFICATIONS).toList(),
            sa.lastRequestedPermission.requestedPermissions.toList()
        )
        a.findViewById<TextView>(R.id.btnAppSettings).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, sa.nextStartedActivity.action)
        a.findViewById<TextView>(R.id.btnOpenDialer).performClick()
        assertEquals(DialerActivity::class.java.name, sa.nextStartedActivity.component!!.className)
        // The spaces around the typed number are trimmed before it is passed to ReportActivity
        // under EXTRA_NUMBER, while the inner spaces stay.
        a.findViewById<EditText>(R.id.edtNumber).setText(" 514 555 0123 ")
        a.findViewById<TextView>(R.id.btnReport).performClick()
        assertEquals("514 555 0123", sa.nextStartedActivity.getStringExtra(ReportActivity.EXTRA_NUMBER))
    }

    @Test
    fun checkANumberShowsItsReputation() {
        ApiStub.point()
        // Two devices report this number as robot. The screen shows this as level moyen with 2
        // reporters, followed by the robot label from Categories.
        ApiStub.report("+1 514 555 0301", 2, "robot")
        val a = launch()
        // With the number field still empty, the check button puts the hint text in txtResult.
        a.findViewById<TextView>(R.id.btnCheck).performClick()
        assertEquals(app.getString(R.string.check_hint), text(a, R.id.txtResult))
        a.findViewById<EditText>(R.id.edtNumber).setText("+1 514 555 0301")
        a.findViewById<TextView>(R.id.btnCheck).performClick()
        // The result has three lines: the level with its reporter count, the category labels, then
        // the warning that a number can be spoofed.
        waitFor("reputation") { text(a, R.id.txtResult).startsWith("Niveau") }
        assertEquals(
            "Niveau : moyen (2 signaleur(s))\nAppel automatisé\nPas une preuve : un numéro peut être usurpé.",
            text(a, R.id.txtResult)
        )
    }

    @Test
    fun diagnosticShowsTheMaskedLog() {
        ApiStub.point()
        // The entry is logged with mask already applied. The dialog shows the last four digits
        // after the ellipsis, and the absence of 555 shows that no earlier digits reach it.
        DiagLog.log(app, "appel_sortant ${DiagLog.mask("514 555 0199")}")
        val a = launch()
        a.findViewById<TextView>(R.id.btnDiag).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val msg = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(msg, msg.contains("appel_sortant …0199") && !msg.contains("555"))
    }
}
