/*
 * Builds and refreshes the single call notification from CallManager's primary call. While the
 * call rings, it is a high-importance incoming notification with a full-screen intent and answer
 * and reject actions. Otherwise it is a low-importance ongoing notification with a hang-up action.
 * createChannels must run before update posts to either channel. The tap and the answer action
 * open CallActivity, while reject and hang-up go to CallActionReceiver as broadcasts, each tagged
 * with an op extra. Every post reuses one notification ID, so a new call state replaces the
 * previous one, and having no primary call removes it.
 */
package net.evvalix.protect

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telecom.Call
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Notification d'appel : appel entrant (plein écran, Répondre / Refuser) ou appel en cours
 * (Raccrocher), selon l'appel principal de CallManager.
 */
object CallNotifications {
    const val CHANNEL_INCOMING = "appels_entrants"
    const val CHANNEL_ONGOING = "appel_en_cours"
    /**
     * With one fixed ID, each update overwrites the previous notification instead of stacking a
     * second one.
     */
    private const val NOTIF_ID = 4202

    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_INCOMING, "Appels entrants", NotificationManager.IMPORTANCE_HIGH)
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ONGOING, "Appel en cours", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Distinct request codes keep the PendingIntents apart. PendingIntent matching ignores extras,
     * so two intents to the same component differing only in op would otherwise share one
     * PendingIntent, and FLAG_UPDATE_CURRENT would let the last extras win. Code 0 carries no op
     * and code 1 carries "answer".
     */
    private fun activity(ctx: Context, code: Int, op: String?): PendingIntent {
        val i = Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (op != null) i.putExtra(CallActivity.EXTRA_OP, op)
        return PendingIntent.getActivity(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun broadcast(ctx: Context, code: Int, op: String): PendingIntent {
        val i = Intent(ctx, CallActionReceiver::class.java).putExtra(CallActionReceiver.EXTRA_OP, op)
        return PendingIntent.getBroadcast(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Appelé sur le thread principal après chaque changement d'appel. */
    @SuppressLint("MissingPermission")
    fun update(ctx: Context) {
        val nmc = NotificationManagerCompat.from(ctx)
        val call = CallManager.primary()
        // The cancel runs before the permission check, so the notification is removed even when
        // posting is not allowed.
        if (call == null) { nmc.cancel(NOTIF_ID); return }
        if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            DiagLog.log(ctx, "notification_appel_refusee_permission")
            return
        }
        val number = CallManager.number(call)
        // When no contact matches, the formatted number is shown, or "Numéro masqué" for a blank
        // number.
        val who = ContactNames.of(ctx, number) ?: ContactNames.format(number)
        val content = activity(ctx, 0, null)
        // Only STATE_RINGING picks the incoming layout; dialing, active, holding and every other
        // state get the ongoing one.
        val ringing = call.state == Call.STATE_RINGING
        val b = NotificationCompat.Builder(ctx, if (ringing) CHANNEL_INCOMING else CHANNEL_ONGOING)
            .setSmallIcon(R.drawable.ic_phone)
            .setContentText(who)
            .setContentIntent(content)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
        if (ringing) {
            b.setContentTitle("Appel entrant")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setFullScreenIntent(content, true)
                .addAction(R.drawable.ic_phone, "Répondre", activity(ctx, 1, "answer"))
                .addAction(R.drawable.ic_hangup, "Refuser", broadcast(ctx, 2, "reject"))
        } else {
            b.setContentTitle("Appel en cours")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(R.drawable.ic_hangup, "Raccrocher", broadcast(ctx, 3, "hangup"))
        }
        // A SecurityException is logged and swallowed, so a refused post does not crash the caller
        // after a change of call state.
        try {
            nmc.notify(NOTIF_ID, b.build())
        } catch (e: SecurityException) {
            DiagLog.log(ctx, "notification_securite")
        }
    }
}
