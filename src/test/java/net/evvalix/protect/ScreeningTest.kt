/*
 * Runs ProtectScreeningService on single calls and checks what follows. Every call here is let
 * through. A reported unknown incoming number raises an overlay and a notification. Contacts,
 * hidden numbers, outgoing calls, the server's verified number, and calls made while the app holds
 * the dialer role raise neither. The service finishes its work off the main thread, so tests wait
 * for DiagLog entries before checking overlays and notifications. FakeContacts answers contact
 * lookups with one entry.
 */
package net.evvalix.protect

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract
import android.telecom.Call
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The contacts provider: one contact, Marie, at 514-555-0111. */
class FakeContacts : QueryOnlyProvider() {
    /**
     * Matches when the digits of the looked-up number end with this ten-digit number, so both the
     * +1 and the bare forms find Marie. Any other number gets an empty cursor.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
        if (uri.lastPathSegment!!.filter { it.isDigit() }.endsWith("5145550111")) addRow(arrayOf("Marie Tremblay"))
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreeningTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    /**
     * The views the app added through the window manager, which is where the overlay appears.
     */
    private val overlays get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /** Hands one call to the screening service as Android does; gives whether the call was let through. */
    private fun screen(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): Boolean {
        // A fresh service handles each call. The response recorded on its shadow tells whether the
        // call was disallowed or rejected.
        val pc = Telecom().call("s", number, Call.STATE_RINGING, direction)
        val s = Robolectric.setupService(ProtectScreeningService::class.java)
        s.onScreenCall(Call.Details.createFromParcelableCall(pc))
        val r = shadowOf(s).lastRespondToCallInput.get().callResponse
        return !r.disallowCall && !r.rejectCall
    }

    private fun logged(event: String) = waitFor(event) { DiagLog.read(app).contains(event) }

    @Test
    fun reportedUnknownNumberRaisesOverlayAndAlert() {
        ApiStub.point()
        ApiStub.report("+1 514 555 0501", 2, "hameconnage")
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(screen("+15145550501"))
        // The overlay is shown only after the reputation lookup, so the checks wait for its log
        // entry before reading overlays and notifications.
        logged("superposition_affichee niveau=moyen")
        val overlay = overlays.single()
        assertTrue(texts(overlay).containsAll(listOf("Appel signalé par la communauté", "Faux organisme (banque, impôts, police)")))
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("Appel signalé par la communauté", shadowOf(n).contentTitle)
        assertEquals("2 signalement(s) : Faux organisme (banque, impôts, police). Pas une preuve : le numéro peut être usurpé.",
            shadowOf(n).contentText)
        // The notification's single action opens ReportActivity, prefilled with the number exactly
        // as it came in.
        val report = shadowOf(n.actions.single().actionIntent).savedIntent
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        assertEquals("+15145550501", report.getStringExtra(ReportActivity.EXTRA_NUMBER))
        // Tapping the overlay removes it.
        overlay.performClick()
        assertTrue(overlays.isEmpty())
    }

    @Test
    fun noAlertForContactsHiddenOutgoingVerifiedOrWhenDialer() {
        ApiStub.point()
        // VERIFIED is the number the server was started with. It is logged at level moyen but
        // raises no alert.
        ApiStub.report(ApiStub.VERIFIED, 2)
        ApiStub.report("+1 514 555 0111", 2)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS)
        // Registered under the contacts authority, so the lookup for the 0111 number finds Marie.
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        assertTrue(screen("+15145550111"))
        logged("appel_entrant contact …0111")
        assertTrue(screen(""))
        logged("appel_entrant numero_masque")
        assertTrue(screen(ApiStub.VERIFIED))
        logged("appel_entrant inconnu …0777 niveau=moyen")
        // The outgoing call leaves no log entry showing its digits, as checked further down.
        assertTrue(screen("+15145550502", Call.Details.DIRECTION_OUTGOING))
        // With the app holding the dialer role, the contact's second call adds no further contact
        // entry, so the count stays at 1.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_DIALER, app.packageName, Process.myUserHandle())
        assertTrue(screen("+15145550111"))
        assertFalse(DiagLog.read(app).contains("…0502"))
        assertEquals(1, DiagLog.read(app).lines().count { it.contains("appel_entrant contact") })
        assertTrue(overlays.isEmpty())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun withoutPermissionsTheAlertIsOnlyLogged() {
        ApiStub.point()
        // Five reporting devices give level eleve. Without the notification and overlay
        // permissions, both alerts are refused and only logged.
        ApiStub.report("+1 514 555 0503", 5)
        assertTrue(screen("+15145550503"))
        logged("appel_entrant inconnu …0503 niveau=eleve")
        logged("notification_refusee_permission")
        logged("superposition_refusee_permission")
        assertTrue(overlays.isEmpty())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }
}
