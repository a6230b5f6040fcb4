package net.evvalix.protect

import android.app.role.RoleManager
import android.telecom.Call
import android.telecom.CallScreeningService
import java.util.concurrent.Executors

/**
 * Service de filtrage. Android l'appelle à chaque appel : pour un
 * appel entrant d'un numéro hors contacts, nous consultons la
 * réputation du numéro et, si nécessaire, nous affichons une alerte.
 *
 * L'appel n'est jamais bloqué.
 */
class ProtectScreeningService : CallScreeningService() {

    /**
     * One thread: lookups run in order, off the thread that calls onScreenCall.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onScreenCall(callDetails: Call.Details) {
        // Toujours répondre à Android. Nous n'empêchons jamais l'appel.
        respondToCall(callDetails, CallResponse.Builder().build())

        // The response is already sent, so the lookup below never holds up the call. Outgoing
        // calls stop here.
        if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) return
        // A missing handle gives an empty number, handled as a hidden number.
        val number = callDetails.handle?.schemeSpecificPart ?: ""
        val ctx = applicationContext

        if (number.isBlank()) {
            DiagLog.log(ctx, "appel_entrant numero_masque")
            return
        }
        // Si l'application tient le rôle de numérotation, aucune
        // alerte n'est affichée depuis ce service.
        if (getSystemService(RoleManager::class.java)
                .isRoleHeld(RoleManager.ROLE_DIALER)
        ) return
        io.execute {
            try {
                if (Contacts.isKnown(ctx, number)) {
                    DiagLog.log(ctx, "appel_entrant contact ${DiagLog.mask(number)}")
                    return@execute
                }
                val r = ApiClient(ctx).reputation(number)
                DiagLog.log(ctx, "appel_entrant inconnu ${DiagLog.mask(number)} niveau=${r.niveau}")
                // Only unverified numbers rated "moyen" or "eleve" alert; any other level shows
                // nothing.
                if (!r.verifie && (r.niveau == "moyen" || r.niveau == "eleve")) {
                    CallOverlay.show(ctx, number, r)
                    Notifier.warn(ctx, number, r)
                }
            } catch (e: Exception) {
                // Any failure, from contacts or network, is only logged; the call already went
                // through.
                DiagLog.log(ctx, "erreur_reputation ${e.javaClass.simpleName}")
            }
        }
    }

    override fun onDestroy() {
        // A queued lookup may still finish; new ones are refused.
        io.shutdown()
        super.onDestroy()
    }
}
