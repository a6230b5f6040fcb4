/*
 * Shows one high-priority alert about a reported number. The title depends on the reputation
 * level, and the text gives the report count and categories. Its action opens ReportActivity for
 * that number. Without the notification permission, it only writes a log entry.
 */
package net.evvalix.protect

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Notification locale pour un numéro signalé, avec une action vers l'écran
 * de signalement. Rien n'est affiché sans la permission de notifier.
 */
object Notifier {
    const val CHANNEL_ID = "alertes_appels"
    /**
     * Each new alert uses this fixed id, so it replaces the previous one instead of stacking.
     */
    private const val NOTIF_ID = 4201

    /**
     * The suppression rests on the explicit POST_NOTIFICATIONS check and the SecurityException
     * catch below.
     */
    @SuppressLint("MissingPermission")
    fun warn(ctx: Context, number: String, rep: ApiClient.Reputation) {
        if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            DiagLog.log(ctx, "notification_refusee_permission")
            return
        }
        // Any level other than "eleve" or "moyen", including an unknown one, gets the generic
        // title.
        val titre = when (rep.niveau) {
            "eleve" -> "Appel probablement indésirable"
            "moyen" -> "Appel signalé par la communauté"
            else -> "Numéro signalé"
        }
        val cats = rep.categories.joinToString(", ") { Categories.label(it) }
        // With 3 reporters and two categories the text reads "3 signalement(s) : A, B. Pas une
        // preuve…", and with no categories the colon part is dropped.
        val texte = "${rep.signaleurs} signalement(s)" + (if (cats.isNotEmpty()) " : $cats" else "") +
                ". Pas une preuve : le numéro peut être usurpé."

        val openReport = Intent(ctx, ReportActivity::class.java)
            .putExtra(ReportActivity.EXTRA_NUMBER, number)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alert, and
        // each alert overwrites its number extra with the latest number.
        val pi = PendingIntent.getActivity(
            ctx, 0, openReport,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(titre)
            .setContentText(texte)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .addAction(R.drawable.ic_shield, ctx.getString(R.string.notif_report), pi)
            .build()

        try {
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID, n)
            DiagLog.log(ctx, "alerte_affichee niveau=${rep.niveau}")
        } catch (e: SecurityException) {
            DiagLog.log(ctx, "notification_securite")
        }
    }
}
