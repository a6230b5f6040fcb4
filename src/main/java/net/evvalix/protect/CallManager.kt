package net.evvalix.protect

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** État des appels géré par l'InCallService. */
object CallManager {
    val calls = CopyOnWriteArrayList<Call>()
    var service: InCallService? = null

    // --- Filtrage : état et jambe EvvalixScreen ---
    enum class Mode { NORMAL, FILTERING, SUMMARY }
    @Volatile var mode: Mode = Mode.NORMAL
    @Volatile var summary: ApiClient.Screening? = null
    @Volatile private var screeningCall: Call? = null      // la jambe d'appel vers EvvalixScreen
    @Volatile var screenedNumber: String = ""              // numéro de l'appelant en filtrage
    @Volatile private var pendingMerge = false
    @Volatile private var merged = false
    val reputations = java.util.concurrent.ConcurrentHashMap<String, ApiClient.Reputation>()
    @Volatile var filterStartedAt: Long = 0L               // pour borner la recherche du résumé
    private val callbacks = java.util.concurrent.ConcurrentHashMap<Call, Call.Callback>()
    private val listeners = java.util.concurrent.CopyOnWriteArraySet<() -> Unit>()

    /**
     * Only the last 10 digits are compared, so "+1 514 555 0100" and "(514) 555-0100" both give
     * "5145550100" and match the screening number. An empty or digit-free number never matches.
     */
    private fun isEvvalix(number: String): Boolean {
        val a = number.filter { it.isDigit() }
        val b = BuildConfig.SCREEN_NUMBER.filter { ch -> ch.isDigit() }
        return a.isNotEmpty() && a.endsWith(b.takeLast(10))
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private val pollIo = Executors.newSingleThreadExecutor()   // le sondage du résumé, à part des réputations

    /**
     * Callbacks and the io thread both call this, so the work is posted to the main thread.
     * Merging and listeners then always run there, merge first, so listeners see the merged state.
     */
    fun changed(ctx: Context) {
        main.post {
            tryMerge(ctx)
            listeners.forEach { it() }
            CallNotifications.update(ctx)
        }
    }

    fun number(call: Call): String = call.details?.handle?.schemeSpecificPart ?: ""

    /** L'appel principal : celui qui sonne, une conférence, un appel en cours, en attente, ou à défaut le premier. */
    fun primary(): Call? {
        // Legs that are children of a conference, disconnected calls and the EvvalixScreen leg are
        // excluded. Among the rest, the first match wins in this order: ringing, conference
        // parent, active or connecting, on hold, then any call.
        val base = calls.filter { it.parent == null && it.state != Call.STATE_DISCONNECTED && it != screeningCall }
        return base.firstOrNull { it.state == Call.STATE_RINGING }
            ?: base.firstOrNull { it.children.isNotEmpty() }   // conférence active
            ?: base.firstOrNull {
                listOf(
                    Call.STATE_ACTIVE, Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_PULLING_CALL
                ).contains(it.state)
            }
            ?: base.firstOrNull { it.state == Call.STATE_HOLDING }
            ?: base.firstOrNull()
    }

    /** Autres appels (non terminés, hors principal, hors jambe EvvalixScreen). */
    fun others(call: Call): List<Call> =
        calls.filter { it != call && it.parent == null && it.state != Call.STATE_DISCONNECTED && it != screeningCall }

    fun onAdded(ctx: Context, call: Call) {
        calls.add(call)
        val cb = object : Call.Callback() {
            override fun onStateChanged(c: Call, state: Int) = changed(ctx)
            override fun onDetailsChanged(c: Call, details: Call.Details) = changed(ctx)
            override fun onChildrenChanged(c: Call, children: MutableList<Call>) = changed(ctx)
            override fun onParentChanged(c: Call, parent: Call?) = changed(ctx)
            override fun onConferenceableCallsChanged(c: Call, list: MutableList<Call>) = changed(ctx)
        }
        callbacks[call] = cb
        call.registerCallback(cb)
        val num = number(call)
        DiagLog.log(ctx, "appel_ajoute etat=${call.state} ${DiagLog.mask(num)}")
        // The first Evvalix-numbered call that arrives while filtering becomes the screening leg.
        // Later matches are ignored until a reset clears it.
        if (mode == Mode.FILTERING && screeningCall == null && isEvvalix(num)) {
            screeningCall = call
            DiagLog.log(ctx, "filtrage jambe_evvalix_ajoutee")
        }
        if (call.state == Call.STATE_RINGING) lookup(ctx, num)
        changed(ctx)
    }

    fun onRemoved(ctx: Context, call: Call) {
        // The callback is dropped before the call leaves the list, so a late event cannot refer to
        // a call that is gone.
        callbacks.remove(call)?.let { call.unregisterCallback(it) }
        calls.remove(call)
        val num = number(call)
        DiagLog.log(ctx, "appel_retire ${DiagLog.mask(num)}")
        // The number is checked as well as the stored leg, so a leg that was never recorded still
        // moves the mode to SUMMARY.
        if (mode == Mode.FILTERING && (call == screeningCall || isEvvalix(num))) {
            // Jambe EvvalixScreen terminée : on attend le résumé.
            screeningCall = null
            mode = Mode.SUMMARY
            DiagLog.log(ctx, "filtrage evvalix_retiree")
            pollSummary(ctx)
        }
        // Plus aucun appel en cours hors Evvalix : on ferme la jambe Evvalix restante.
        if (calls.none { it.state != Call.STATE_DISCONNECTED && !isEvvalix(number(it)) }) {
            calls.filter { isEvvalix(number(it)) }.forEach { it.disconnect() }
            // Resetting bumps pollToken, so a summary poll started just above stops as soon as no
            // other call remains.
            resetFiltering()
        }
        changed(ctx)
    }

    private fun lookup(ctx: Context, number: String) {
        // Blank numbers and numbers already cached are skipped. Known contacts and failed lookups
        // are never cached, so they are looked up again on the next ring.
        if (number.isBlank() || reputations.containsKey(number)) return
        io.execute {
            try {
                if (Contacts.isKnown(ctx, number)) return@execute
                val rep = ApiClient(ctx).reputation(number)
                reputations[number] = rep
                DiagLog.log(ctx, "reputation ${DiagLog.mask(number)} niveau=${rep.niveau}")
                changed(ctx)
            } catch (e: Exception) {
                DiagLog.log(ctx, "erreur_reputation ${e.javaClass.simpleName}")
            }
        }
    }

    fun answer(call: Call) = call.answer(VideoProfile.STATE_AUDIO_ONLY)
    fun reject(call: Call) = call.reject(false, null)
    fun hangup(call: Call) = call.disconnect()

    /** Raccroche tous les appels de premier niveau (y compris ceux en attente). */
    fun hangupAll() {
        calls.filter { it.parent == null }.forEach { it.disconnect() }
    }

    /** Reprend si en attente, sinon met en attente. */
    fun toggleHold(call: Call) {
        if (call.state == Call.STATE_HOLDING) call.unhold() else call.hold()
    }

    // --- Audio : routé par l'InCallService ---
    val isMuted: Boolean get() = service?.callAudioState?.isMuted ?: false
    fun setMuted(m: Boolean) { service?.setMuted(m) }
    fun toggleMute() = setMuted(!isMuted)

    val isSpeaker: Boolean get() =
        service?.callAudioState?.route == CallAudioState.ROUTE_SPEAKER
    fun toggleSpeaker() {
        service?.setAudioRoute(
            if (isSpeaker) CallAudioState.ROUTE_WIRED_OR_EARPIECE else CallAudioState.ROUTE_SPEAKER
        )
    }

    /**
     * Conférence : fusionne l'appel avec un candidat proposé par Telecom (Call.conference),
     * sinon via mergeConference ; à défaut, avec un autre appel en cours.
     */
    fun merge(call: Call): Boolean {
        // 1) Fusion directe via Telecom : l'appel propose un candidat à conférer.
        val candidate = call.conferenceableCalls.firstOrNull()
        if (candidate != null) { call.conference(candidate); return true }
        // 2) Fusion de conférence si l'appel en a la capacité.
        if (call.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE)) {
            call.mergeConference(); return true
        }
        // 3) Dernier recours : conférer avec un autre appel.
        val other = others(call).firstOrNull()
        if (other != null) { call.conference(other); return true }
        return false
    }

    fun canMerge(call: Call): Boolean =
        call.conferenceableCalls.isNotEmpty() ||
            call.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE) ||
            others(call).isNotEmpty()

    // --- Filtrage : pont vers EvvalixScreen via l'écran d'appel ---

    /** Lance le filtrage de l'appel sélectionné. Retourne true si démarré. */
    fun startFiltering(ctx: Context, call: Call): Boolean {
        // Filtering starts only from NORMAL, so a second request cannot start a second screening
        // leg.
        if (mode != Mode.NORMAL) return false
        val tm = ctx.getSystemService(TelecomManager::class.java)
        if (ctx.checkSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            DiagLog.log(ctx, "filtrage refuse permission_appel"); return false
        }
        // The state is set before the EvvalixScreen call is placed, so onAdded already sees
        // FILTERING when that leg arrives.
        screenedNumber = number(call)
        filterStartedAt = System.currentTimeMillis()
        summary = null
        merged = false
        mode = Mode.FILTERING
        pendingMerge = true
        DiagLog.log(ctx, "filtrage debut ${DiagLog.mask(screenedNumber)}")
        if (call.state == Call.STATE_RINGING) answer(call)
        setMuted(true)   // l'appelant ne doit pas entendre l'établissement de la jambe EvvalixScreen
        // Appel vers EvvalixScreen après 1,2 s, sauf si une reprise a remis le filtrage à zéro entre-temps.
        val token = pollToken
        main.postDelayed({
            if (token != pollToken) return@postDelayed
            try {
                // The placed call returns through onAdded and is matched by isEvvalix.
                tm.placeCall(Uri.fromParts("tel", BuildConfig.SCREEN_NUMBER, null), Bundle())
            } catch (e: Exception) {
                // A failed placement returns to NORMAL and unmutes, so the user is not left muted
                // with no screening leg.
                DiagLog.log(ctx, "filtrage erreur_appel_evvalix ${e.javaClass.simpleName}")
                resetFiltering()
                setMuted(false)
                changed(ctx)
            }
        }, 1200L)
        changed(ctx)
        return true
    }

    /** Une fois la jambe EvvalixScreen active, la fusionne en conférence avec l'appelant. */
    private fun tryMerge(ctx: Context) {
        val evvalix = screeningCall ?: return
        // This runs on every change, but it acts only once per filtering session, after the leg
        // turns ACTIVE.
        if (pendingMerge && evvalix.state == Call.STATE_ACTIVE) {
            // The caller is the first live top-level call other than the screening leg.
            val caller = calls.firstOrNull { it !== evvalix && it.parent == null && it.state != Call.STATE_DISCONNECTED }
                ?: return
            // The flag is cleared before the merge request, so the state changes that follow do
            // not merge again.
            pendingMerge = false
            when {
                evvalix.conferenceableCalls.contains(caller) -> evvalix.conference(caller)
                caller.conferenceableCalls.contains(evvalix) -> caller.conference(evvalix)
                evvalix.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE) -> evvalix.mergeConference()
                caller.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE) -> caller.mergeConference()
                else -> evvalix.conference(caller)
            }
            merged = true
            // L'utilisateur reste muet pendant la conférence avec Evvalix.
            setMuted(true)
            DiagLog.log(ctx, "filtrage fusion_demandee")
        }
    }

    /** Reprendre l'appel : on raccroche EvvalixScreen, l'utilisateur entend l'appelant. */
    fun takeOver(ctx: Context) {
        // The leg may have been recorded or only matched by its number. Evvalix children inside a
        // conference are disconnected as well.
        val evvalix = screeningCall ?: calls.firstOrNull { isEvvalix(number(it)) }
        evvalix?.disconnect()
        // Si une conférence a été montée, raccrocher ses enfants Evvalix.
        calls.flatMap { it.children }.filter { isEvvalix(number(it)) }.forEach { it.disconnect() }
        resetFiltering()
        setMuted(false)   // on entre dans la conversation : l'utilisateur est entendu
        DiagLog.log(ctx, "filtrage reprise_manuelle")
        changed(ctx)
    }

    fun resume(ctx: Context) {
        resetFiltering()
        setMuted(false)   // on reprend la conversation : le micro est réactivé
        changed(ctx)
    }

    private fun resetFiltering() {
        mode = Mode.NORMAL
        screeningCall = null
        pendingMerge = false
        merged = false
        // A poll, and a screening call not yet placed, compare their own token to this value and
        // stop once they differ.
        pollToken++   // l'éventuel sondage du résumé en cours s'arrête
    }

    @Volatile private var pollToken = 0

    private fun pollSummary(ctx: Context) {
        val token = ++pollToken
        // The time is converted to seconds with a 15 s margin, e.g. a start at 90 500 ms gives
        // since = 75.
        val since = filterStartedAt / 1000 - 15  // marge de 15 s avant le début du filtrage
        pollIo.execute {
            // At most 25 attempts 3 s apart, about 75 s in total. A failed request counts as one
            // attempt.
            repeat(25) {   // 25 tentatives espacées de 3 s
                if (token != pollToken) return@execute
                try {
                    val s = ApiClient(ctx).latestScreening(since)
                    if (s.statut == "termine") {
                        summary = s
                        DiagLog.log(ctx, "filtrage resume_recu verdict=${s.verdict}")
                        changed(ctx)
                        return@execute
                    }
                } catch (e: Exception) {
                    DiagLog.log(ctx, "filtrage erreur_resume ${e.javaClass.simpleName}")
                }
                Thread.sleep(3000)
            }
            DiagLog.log(ctx, "filtrage resume_indisponible")
        }
    }

    /** État de la jambe EvvalixScreen, ou null s'il n'y en a pas. */
    fun evvalixLegState(): Int? = screeningCall?.state
    fun isMerged(): Boolean = merged
}
