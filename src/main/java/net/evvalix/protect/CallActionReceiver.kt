/*
 * Handles a broadcast whose "op" extra names an action and applies it to CallManager's primary
 * call, either hanging it up or rejecting it.
 */
package net.evvalix.protect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Applique l'action demandée (extra « op ») à l'appel principal. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Nothing happens when there is no primary call, or when op is missing or not one of the
        // two values.
        val call = CallManager.primary() ?: return
        when (intent.getStringExtra(EXTRA_OP)) {
            "hangup" -> CallManager.hangup(call)
            "reject" -> CallManager.reject(call)
        }
    }

    companion object { const val EXTRA_OP = "op" }
}
