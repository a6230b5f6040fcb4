/*
 * Robolectric tests for DialerActivity. The first test covers keypad input and the joint
 * CALL_PHONE and READ_CALL_LOG request, with the typed number kept until the grant comes back. The
 * second covers filling the field from a tel: intent and the recent-calls list, read from
 * FakeCallLog registered under CallLog.AUTHORITY. FakeCallLog answers every query with the same
 * fixed rows.
 */
package net.evvalix.protect

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.telecom.TelecomManager
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The call log as the system provider answers it: 45 calls, newest first. */
class FakeCallLog : QueryOnlyProvider() {
    /**
     * Values are placed by position, so they line up only if the requested projection lists
     * number, name, type and date in that order. Selection, arguments and sort order are ignored.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, order: String?) =
        MatrixCursor(p).apply {
            addRow(arrayOf<Any?>("5145550111", "Marie Tremblay", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis()))
            // 44 missed calls follow, one minute apart, with numbers 5145550201 to 5145550244,
            // since %02d pads 1 to "01".
            for (i in 1 until 45) addRow(arrayOf<Any?>("51455502%02d".format(i), null, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - i * 60_000L))
        }
}

@RunWith(RobolectricTestRunner::class)
class DialerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Answers the permission dialog that [a] opened, as the system hands the result back. */
    private fun answer(a: Activity, result: Int) {
        // Reads the permissions the activity asked for and returns the same result for each, e.g.
        // two DENIED values for CALL_PHONE and READ_CALL_LOG.
        val names = shadowOf(a).lastRequestedPermission.requestedPermissions
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
    }

    @Test
    fun keypadAndCallAskForThePermissionThenPlaceThePendingNumber() {
        val a = Robolectric.buildActivity(DialerActivity::class.java, launcher("Téléphone Evvalix")).setup().get()
        val root = a.findViewById<View>(android.R.id.content)
        val edt = all<EditText>(root).single()
        "5145550199".forEach { click(root, it.toString()) }
        click(root, "#")
        click(root, "⌫")
        assertEquals("5145550199", edt.text.toString())
        click(root, "Appeler")
        val tm = shadowOf(app.getSystemService(TelecomManager::class.java))
        // Without permission, Appeler places no call and asks for both permissions in one request.
        assertTrue(tm.allOutgoingCalls.isEmpty())
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG), req.requestedPermissions.toList())
        answer(a, PackageManager.PERMISSION_DENIED)
        // The same request object remains the latest, so a denial does not open another dialog on
        // its own.
        assertSame("a denial asks no more", req, shadowOf(a).lastRequestedPermission)
        // A second tap asks again; granting CALL_PHONE then places the number typed before.
        click(root, "Appeler")
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        answer(a, PackageManager.PERMISSION_GRANTED)
        assertEquals(Uri.parse("tel:5145550199"), tm.lastOutgoingCall.address)
        // READ_CALL_LOG stays denied, so the screen ends with the prompt to allow call-log access
        // instead of a recents list.
        assertEquals(listOf("Autoriser l'accès au journal d'appels"), texts(root).takeLast(1))
    }

    @Test
    fun telIntentFillsTheFieldAndRecentsComeFromTheCallLog() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        val a = Robolectric.buildActivity(DialerActivity::class.java, Intent(Intent.ACTION_DIAL, Uri.parse("tel:5145550123")))
            .setup().get()
        val root = a.findViewById<View>(android.R.id.content)
        val edt = all<EditText>(root).single()
        assertEquals("5145550123", edt.text.toString())
        val shown = texts(root)
        val recents = shown.subList(shown.indexOf("Appels récents") + 1, shown.size)
        // 45 rows come back but only 40 are shown.
        assertEquals(40, recents.size)
        // A name from the log replaces the number, and the marks show direction: "↙ reçu" for
        // incoming, "✕ manqué" for missed.
        assertTrue(recents[0].startsWith("Marie Tremblay\n↙ reçu · "))
        assertTrue(recents[1].startsWith(ContactNames.format("5145550201") + "\n✕ manqué · "))
        // Tapping a recent entry puts its raw number in the field.
        click(root, recents[1])
        assertEquals("5145550201", edt.text.toString())
    }
}
