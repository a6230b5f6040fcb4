/*
 * Robolectric tests for call handling, driven through Telecom: put sets a call's ID, number, state
 * and conference links, and ops records each telecom command issued as text. The tests cover five
 * areas: the ringing notification and the full-screen CallActivity with reputation; in-call
 * controls and conferences; the notification actions; filtering through a call to
 * BuildConfig.SCREEN_NUMBER, with its summary; and taking the call back. Delayed main-looper work
 * is advanced with idleFor. endCalls ends every call after each test, so one test's calls do not
 * reach the next.
 */
package net.evvalix.protect

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.TelecomManager
import android.telecom.Call
import android.telecom.CallAudioState
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One Telecom per test instance, so ops starts empty in each test.
     */
    private val telecom = Telecom()

    @After
    fun endCalls() = telecom.endAll()

    /**
     * single() fails if zero or several notifications are posted, which also checks that each
     * update replaces the previous notification.
     */
    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    /**
     * Actions are looked up by title; an unknown title throws NoSuchElementException.
     */
    private fun action(n: Notification, title: String) = n.actions.first { it.title == title }.actionIntent

    private fun screen(intent: Intent? = null) =
        Robolectric.buildActivity(CallActivity::class.java, intent ?: Intent(app, CallActivity::class.java)).setup().get()

    private fun shown(a: CallActivity): List<String> = texts(a.findViewById<View>(android.R.id.content))

    @Test
    fun ringingCallGetsReputationNotificationAndIncomingScreen() {
        ApiStub.point()
        ApiStub.report("+1 514 555 0601", 5, "robot")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        telecom.put("c1", "+15145550601", Call.STATE_RINGING)
        // The reputation lookup completes asynchronously, so the test waits until CallManager
        // holds a result keyed by the E.164 number.
        waitFor("reputation") { CallManager.reputations["+15145550601"] != null }
        val n = notification()
        assertEquals(CallNotifications.CHANNEL_INCOMING, n.channelId)
        assertEquals("Appel entrant", shadowOf(n).contentTitle)
        // The full-screen intent itself is used to launch the screen, so the activity sees the
        // same intent the notification carries.
        val full = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(CallActivity::class.java.name, full.component!!.className)
        val a = screen(full)
        val s = shown(a)
        assertTrue(s.toString(), s.containsAll(listOf("Appel probablement indésirable", "5 signalements dans les 90 derniers jours",
            "Appel automatisé", "Filtrer avec Evvalix", "Refuser", "Répondre", "Signaler ce numéro")))
        click(a.findViewById(android.R.id.content), "Répondre")
        click(a.findViewById(android.R.id.content), "Refuser")
        // The recorded strings show answer with video state 0, and reject with false and no
        // message.
        assertEquals(listOf("answerCall c1 0", "rejectCall c1 false null"), telecom.ops)
        click(a.findViewById(android.R.id.content), "Signaler ce numéro")
        assertEquals("+15145550601", shadowOf(a).nextStartedActivity.getStringExtra(ReportActivity.EXTRA_NUMBER))
    }

    @Test
    fun activeCallControlsConferenceAndEnd() {
        telecom.put("c1", "+15145550602", Call.STATE_ACTIVE)
        // A call that turns active starts CallActivity by itself, without a notification tap.
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val a = screen()
        val root = a.findViewById<View>(android.R.id.content)
        assertTrue(shown(a).containsAll(listOf(ContactNames.format("+15145550602"), "Muet", "Clavier", "Haut-parleur", "Ajouter", "Attente")))
        click(root, "Muet")
        click(root, "Haut-parleur")
        click(root, "Attente")
        click(root, "Clavier")
        // Pressing "5" in the keypad dialog plays a DTMF tone. Idling 200 ms lets the scheduled
        // stop run, which adds stopDtmfTone. The 8 in setAudioRoute is
        // CallAudioState.ROUTE_SPEAKER.
        all<Button>((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView).first { it.text == "5" }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("mute true", "setAudioRoute 8 null", "holdCall c1", "playDtmfTone c1 5", "stopDtmfTone c1"), telecom.ops)
        // "Micro coupé" appears only once Telecom reports the muted audio state, not on the tap
        // itself.
        telecom.audio(muted = true, route = CallAudioState.ROUTE_SPEAKER)
        assertTrue(shown(a).contains("Micro coupé"))
        click(root, "Ajouter")
        assertEquals(DialerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // A second call on hold brings up Fusionner, which asks Telecom to conference c1 with c2.
        telecom.put("c2", "+15145550603", Call.STATE_HOLDING)
        telecom.ops.clear()
        click(root, "Fusionner")
        assertEquals(listOf("conference c1 c2"), telecom.ops)
        // The merge is reported as a parent "conf" with both legs as children, and CallManager
        // then takes the conference as the primary call.
        telecom.put("conf", null, Call.STATE_ACTIVE, children = listOf("c1", "c2"))
        telecom.put("c1", "+15145550602", Call.STATE_ACTIVE, parent = "conf")
        telecom.put("c2", "+15145550603", Call.STATE_ACTIVE, parent = "conf")
        assertEquals("conf", CallManager.primary()!!.details.telecomCallId)
        assertTrue(shown(a).contains("Conférence"))
        telecom.ops.clear()
        // Retirer on the first listed leg disconnects c1 alone, while Raccrocher disconnects the
        // whole conference.
        all<View>(root).first { it.contentDescription == "Retirer" }.performClick()
        click(root, "Raccrocher")
        assertEquals(listOf("disconnectCall c1", "disconnectCall conf"), telecom.ops)

        telecom.endAll()
        assertTrue(shown(a).contains("Appel terminé"))
        assertTrue(!a.isFinishing)
        // The screen stays on "Appel terminé" at first. The test waits 1.6 s of real time and then
        // idles the main looper for one second before finish is seen.
        Thread.sleep(1600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(a.isFinishing)
    }

    @Test
    fun notificationActionsRejectHangUpAndAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        telecom.put("c1", "+15145550604", Call.STATE_RINGING)
        // Reject is sent as a broadcast whose handling is awaited. Answer is delivered by opening
        // CallActivity with the intent saved in the notification's action.
        action(notification(), "Refuser").send()
        waitFor { telecom.ops.isNotEmpty() }
        screen(shadowOf(action(notification(), "Répondre")).savedIntent)
        assertEquals(listOf("rejectCall c1 false null", "answerCall c1 0"), telecom.ops)
        telecom.put("c1", "+15145550604", Call.STATE_ACTIVE)
        val n = notification()
        assertEquals(CallNotifications.CHANNEL_ONGOING, n.channelId)
        action(n, "Raccrocher").send()
        waitFor { telecom.ops.size == 3 }
        assertEquals("disconnectCall c1", telecom.ops.last())
        telecom.endAll()
        // Ending every call leaves no primary call, so the notification is cancelled.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    /**
     * leg puts the outgoing screening call, with ID "leg" and a local-format number, into the
     * given state.
     */
    private fun leg(state: Int) = telecom.put(telecom.call("leg", "(514) 555-0100", state, Call.Details.DIRECTION_OUTGOING))

    @Test
    fun filteringBridgesEvvalixScreenThenShowsTheSummary() {
        ApiStub.point()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        telecom.put("c1", "+15145550605", Call.STATE_RINGING)
        val a = screen()
        val root = a.findViewById<View>(android.R.id.content)
        click(root, "Filtrer avec Evvalix")
        // Filtering first answers the ringing call and mutes the microphone. The outgoing call to
        // SCREEN_NUMBER is placed only after a delay, which the 1300 ms of idling covers.
        assertEquals(listOf("answerCall c1 0", "mute true"), telecom.ops)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        val tm = shadowOf(app.getSystemService(TelecomManager::class.java))
        assertEquals(Uri.fromParts("tel", BuildConfig.SCREEN_NUMBER, null), tm.lastOutgoingCall.address)
        telecom.put("c1", "+15145550605", Call.STATE_ACTIVE)
        leg(Call.STATE_DIALING)
        assertTrue(shown(a).containsAll(listOf("Evvalix parle avec", ContactNames.format("+15145550605"), "Connexion à Evvalix…")))
        telecom.ops.clear()
        leg(Call.STATE_ACTIVE)
        // Once the leg is active, it is merged with the caller into a conference and mute is
        // applied again.
        assertEquals(listOf("conference leg c1", "mute true"), telecom.ops)
        assertTrue(shown(a).contains("Evvalix est en ligne"))

        // The voice service records its screening, then leaves the conference.
        ApiStub.http("POST", "/screenings", "statut=termine&verdict=suspect&nom=Paul&organisation=Banque+Nationale" +
            "&motif=Carte+bloqu%C3%A9e&indices=urgence&indices=code+demand%C3%A9", ApiStub.register())
        leg(Call.STATE_DISCONNECTED)
        assertEquals(CallManager.Mode.SUMMARY, CallManager.mode)
        waitFor("summary") { shown(a).contains("Suspect") }
        // Two indices values give "2 indice(s)", and percent-encoded UTF-8 such as %C3%A9 is shown
        // decoded as "é".
        assertTrue(shown(a).containsAll(listOf("2 indice(s) de fraude relevé(s)", "Paul", "Se présente comme",
            "Banque Nationale", "Carte bloquée", "urgence", "code demandé")))
        telecom.ops.clear()
        // Raccrocher et signaler disconnects the caller and opens ReportActivity with the caller's
        // number. Reprendre l'appel returns to NORMAL mode and unmutes.
        click(root, "Raccrocher et signaler")
        assertEquals(listOf("disconnectCall c1"), telecom.ops)
        assertEquals("+15145550605", shadowOf(a).nextStartedActivity.getStringExtra(ReportActivity.EXTRA_NUMBER))
        click(root, "Reprendre l'appel")
        assertEquals(CallManager.Mode.NORMAL, CallManager.mode)
        assertEquals("mute false", telecom.ops.last())
    }

    @Test
    fun takeOverDropsTheLegAndFilteringNeedsTheCallPermission() {
        telecom.put("c1", "+15145550606", Call.STATE_ACTIVE)
        val a = screen()
        val root = a.findViewById<View>(android.R.id.content)
        // Without CALL_PHONE, filtering does not start: the mode stays NORMAL and the refusal is
        // logged.
        click(root, "Evvalix")
        assertEquals(CallManager.Mode.NORMAL, CallManager.mode)
        assertTrue(DiagLog.read(app).contains("filtrage refuse permission_appel"))
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        click(root, "Evvalix")
        leg(Call.STATE_ACTIVE)
        telecom.ops.clear()
        // Taking over disconnects the leg first, then unmutes, and the mode is back to NORMAL.
        click(root, "Reprendre l'appel maintenant")
        assertEquals(listOf("disconnectCall leg", "mute false"), telecom.ops)
        assertEquals(CallManager.Mode.NORMAL, CallManager.mode)
        // Taken over before the 1.2 s delay: the screening call is not placed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        assertTrue(shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.isEmpty())
    }
}
