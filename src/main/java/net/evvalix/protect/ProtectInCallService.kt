package net.evvalix.protect

import android.content.Intent
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService

/**
 * Service d'appels : tient CallManager informé des appels en cours
 * (ajout, micro, raccroché) et ouvre l'écran d'appel.
 */
class ProtectInCallService : InCallService() {

    /**
     * Kept in CallManager so other code can reach the live service.
     */
    override fun onCreate() {
        super.onCreate()
        CallManager.service = this
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        // Reassigned on every call so CallManager holds the instance that delivered it.
        CallManager.service = this
        CallManager.onAdded(this, call)
        // L'écran d'appel n'est pas ouvert pour un appel qui sonne.
        if (call.state != Call.STATE_RINGING) {
            openCallScreen()
        }
    }

    /** Ouvre l'écran d'appel ; journalise toute erreur. */
    private fun openCallScreen() {
        // A failed launch is only logged, so CallManager keeps tracking the call.
        try {
            // NEW_TASK is required when starting an activity from a service context.
            val i = Intent(this, CallActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
        } catch (e: Exception) {
            DiagLog.log(this, "ecran_appel_erreur ${e.javaClass.simpleName}")
        }
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState?) {
        super.onCallAudioStateChanged(audioState)
        // Le micro a changé : prévenir CallManager.
        CallManager.changed(this)
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        CallManager.onRemoved(this, call)
    }

    override fun onDestroy() {
        // Cleared only if still this instance, so a newer service set since is not wiped.
        if (CallManager.service === this) CallManager.service = null
        super.onDestroy()
    }
}
