/*
 * Checks rules spread across the app: how many setup steps are missing, trimming and masking of
 * the diagnostic log, light-theme colour mapping, category labels, alert wording per level, and
 * how CallManager picks the primary call and the screening leg. Calls are fed through Telecom,
 * which is built lazily. endCalls disconnects every call Telecom has sent after each test; since
 * it reads telecom, it also builds one in tests that never used it.
 */
package net.evvalix.protect

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.os.Process
import android.telecom.Call
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telecom by lazy { Telecom() }

    @After
    fun endCalls() = telecom.endAll()

    @Test
    fun setupMissingCountsEachStepOnce() {
        assertEquals(3, Setup.missing(app))
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_CALL_SCREENING, app.packageName, Process.myUserHandle())
        assertEquals(2, Setup.missing(app))
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_DIALER, app.packageName, Process.myUserHandle())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)
        Setup.setDockDone(app)
        assertEquals(2, Setup.missing(app))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(0, Setup.missing(app))
        // A Redmi manufacturer adds the Xiaomi step, which counts as missing until setXiaomiDone
        // is called.
        ShadowBuild.setManufacturer("Redmi")
        assertEquals(1, Setup.missing(app))
        Setup.setXiaomiDone(app)
        assertEquals(0, Setup.missing(app))
    }

    @Test
    fun diagLogTrimsToItsNewestHalfAndMasksNumbers() {
        val f = File(app.filesDir, "diag.log")
        // A log of over 70 KiB is cut, on the next write, to under 33 KiB, and the oldest line is
        // dropped.
        f.writeText("ancien\n" + "x".repeat(70 * 1024) + "\n")
        DiagLog.log(app, "apres_coupe")
        assertTrue(f.length() < 33 * 1024 && !f.readText().contains("ancien"))
        // After 100 more entries, read returns 80 lines, ending with the newest one, whose event
        // follows two spaces.
        repeat(100) { DiagLog.log(app, "evenement $it") }
        val lines = DiagLog.read(app).lines()
        assertEquals(80, lines.size)
        assertTrue(lines.last().endsWith("  evenement 99"))
        // Punctuation is ignored and the last four digits follow an ellipsis. A three-digit number
        // and null both give the bare ellipsis.
        assertEquals(listOf("…0199", "…", "…"), listOf(DiagLog.mask("(514) 555-0199"), DiagLog.mask("123"), DiagLog.mask(null)))
    }

    @Test
    fun lightThemeRemapsOnlyThemedColours() {
        // In light mode, both dark backgrounds map to white and the pale text colour maps to a
        // darker one, while the blue and red accents pass through unchanged. The lowercase first
        // input shows that the match ignores case.
        val light = Ui(app, light = true)
        assertEquals(listOf("#FFFFFF", "#FFFFFF", "#536985", "#2466B4", "#DC2626"),
            listOf("#071c3c", "#102B50", "#B4C6E0", "#2466B4", "#DC2626").map { light.themed(it) })
        assertEquals("#071C3C", Ui(app).themed("#071C3C"))
    }

    @Test
    fun categoryLabelsFallBackToTheCode() {
        assertEquals("Appel automatisé", Categories.label("robot"))
        assertEquals("inconnue", Categories.label("inconnue"))
    }

    @Test
    fun alertTitleFollowsTheLevel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun alert(niveau: String): Pair<String, String> {
            // Warning again for a new level still leaves a single notification, so each alert
            // replaces the one before. Level eleve gets the stronger title, and an empty category
            // list leaves only the count in the text.
            Notifier.warn(app, "5145550801", ApiClient.Reputation("5145550801", niveau, 5, emptyList(), false, ""))
            return nm.allNotifications.single().let { shadowOf(it).contentTitle.toString() to shadowOf(it).contentText.toString() }
        }
        assertEquals("Appel probablement indésirable" to "5 signalement(s). Pas une preuve : le numéro peut être usurpé.", alert("eleve"))
        assertEquals("Numéro signalé", alert("faible").first)
    }

    @Test
    fun primaryPrefersRingingThenConferenceThenActiveThenHeld() {
        // Calls are added one at a time and the primary is checked after each: holding alone wins,
        // active beats holding, and ringing beats both.
        telecom.put("h", "+15145550901", Call.STATE_HOLDING)
        assertEquals("h", CallManager.primary()!!.details.telecomCallId)
        telecom.put("a", "+15145550902", Call.STATE_ACTIVE)
        assertEquals("a", CallManager.primary()!!.details.telecomCallId)
        telecom.put("r", "+15145550903", Call.STATE_RINGING)
        assertEquals("r", CallManager.primary()!!.details.telecomCallId)
        // Once the ringing call disconnects, a holding conference with h as its child outranks the
        // active call. others then lists the active call but not the conference's child.
        telecom.put("r", "+15145550903", Call.STATE_DISCONNECTED)
        telecom.put("conf", null, Call.STATE_HOLDING, children = listOf("h"))
        telecom.put("h", "+15145550901", Call.STATE_HOLDING, parent = "conf")
        assertEquals("conf", CallManager.primary()!!.details.telecomCallId)
        assertEquals(listOf("a"), CallManager.others(CallManager.primary()!!).map { it.details.telecomCallId })
    }

    @Test
    fun screeningLegIsMatchedOnItsLastTenDigitsWhileFiltering() {
        // x is dialled before filtering starts, and y has an empty number, so neither becomes the
        // screening leg.
        telecom.put("x", "5550100", Call.STATE_DIALING)
        CallManager.mode = CallManager.Mode.FILTERING
        telecom.put("y", "", Call.STATE_DIALING)
        // While filtering, the first call whose last ten digits match is taken as the leg and kept
        // out of both primary and others. The later call with the same digits stays visible.
        telecom.put("leg", "1-514-555-0100", Call.STATE_RINGING)
        telecom.put("late", "+15145550100", Call.STATE_RINGING)
        // Only the first match is the leg: ringing "late" is primary, the leg is in no list.
        assertEquals("late", CallManager.primary()!!.details.telecomCallId)
        assertEquals(listOf("x", "y"), CallManager.others(CallManager.primary()!!).map { it.details.telecomCallId })
        // Disconnecting the leg moves the mode from FILTERING to SUMMARY.
        telecom.put("leg", "1-514-555-0100", Call.STATE_DISCONNECTED)
        assertEquals(CallManager.Mode.SUMMARY, CallManager.mode)
    }
}
