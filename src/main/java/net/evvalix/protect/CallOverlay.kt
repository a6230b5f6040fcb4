/*
 * Draws a warning card for a reported number over whatever app is showing the call, using
 * WindowManager's application overlay window type. The overlay permission is checked on the
 * calling thread. Building and adding the view is posted to the main looper, so show can be called
 * from any thread. The window is not focusable, so the call screen underneath keeps input, and a
 * tap on the card removes it.
 */
package net.evvalix.protect

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager

/**
 * Alerte affichée par-dessus l'écran d'appel d'une autre application, pour un numéro signalé.
 * Un toucher la ferme. Sans l'autorisation d'affichage par-dessus, seul le journal la note.
 */
object CallOverlay {
    fun show(ctx: Context, number: String, rep: ApiClient.Reputation) {
        if (!Settings.canDrawOverlays(ctx)) {
            DiagLog.log(ctx, "superposition_refusee_permission")
            return
        }
        Handler(Looper.getMainLooper()).post {
            val ui = Ui(ctx)
            val wm = ctx.getSystemService(WindowManager::class.java)
            val card = ui.card(8)
            card.addView(ui.row().apply {
                addView(ui.icon(R.drawable.ic_warning, Ui.AMBER, 24))
                addView(ui.tv(
                    if (rep.niveau == "eleve") "Appel probablement indésirable" else "Appel signalé par la communauté",
                    18f, bold = true,
                ))
            })
            card.addView(ui.tv(ContactNames.format(number), 22f, bold = true))
            // The count is shown raw, e.g. 1 gives "1 signalement(s) dans les 90 derniers jours".
            card.addView(ui.tv("${rep.signaleurs} signalement(s) dans les 90 derniers jours", 15f, Ui.SOFT))
            if (rep.categories.isNotEmpty()) {
                card.addView(ui.tv(rep.categories.joinToString(", ") { Categories.label(it) }, 14f, Ui.GOLD))
            }
            card.addView(ui.tv("Pas une preuve : le numéro peut être usurpé. Ne donnez aucun code.", 13f, Ui.MUTED))
            // The listener captures this wm and card, so a tap removes exactly the view added
            // below; a second overlay is a separate card with its own listener.
            card.setOnClickListener { wm.removeView(card) }
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply { gravity = Gravity.TOP }
            wm.addView(card, lp)
            DiagLog.log(ctx, "superposition_affichee niveau=${rep.niveau}")
        }
    }
}
