/*
 * Shows the in-call screen and rebuilds it from scratch on every CallManager change, and once a
 * second while the activity is visible. render clears root and picks one of five layouts: ended,
 * summary, filtering, incoming or active. It checks CallManager.mode before the primary call's
 * state, so the mode wins over a ringing call. Views are built in code from small helpers (tv,
 * pill, row, column, card, rounded), and px converts dp sizes to pixels. Most handlers just call
 * into CallManager or start another activity, and the next render shows the result; an "answer" op
 * in the launching or a new intent answers a ringing primary call.
 */
package net.evvalix.protect

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Écran d'appel dans l'univers d'Evvalix :
 *  • entrant  — réputation du numéro + invitation à faire filtrer l'appel
 *  • filtrage — Evvalix parle à l'appelant et l'écran le montre
 *  • résumé   — verdict d'Evvalix (nom, motif, suspicion), micro encore coupé
 *  • actif    — micro, clavier, HP, conférence, mise en attente, Evvalix
 */
class CallActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra read by handleOp. Only the value "answer" does anything; a missing extra or
         * any other value is ignored.
         */
        const val EXTRA_OP = "op"

        /**
         * Colour strings are #RRGGBB or #AARRGGBB and go through Color.parseColor. rounded
         * compares bg to BLUE by string value, so any other colour given this exact string would
         * also get the drawable from ui.primary.
         */
        private const val BG = "#071C3C"
        private const val CARD = "#102B50"
        private const val CARD_STROKE = "#294A73"
        private const val BTN_DARK = "#1C3D69"
        private const val BLUE = "#2466B4"
        private const val GREEN = "#15803D"
        private const val RED = "#DC2626"
        private const val AMBER = "#F6CB7D"
        private const val AMBER_INK = "#1A1203"
        private const val OK_SOFT = "#4ADE80"
        private const val OK_INK = "#052E16"
        private const val RED_SOFT = "#F87171"
        private const val RED_INK = "#1F0606"
        private const val NEUTRAL_SOFT = "#CBD5E1"
        private const val NEUTRAL_INK = "#0B1622"
        private const val MUTED = "#B4C6E0"
        private const val BLUE_LIGHT = "#91B8FF"
        private const val BLUE_PALE = "#B9D2FF"
    }

    /**
     * Main-thread handler used for the one-second ticker and the delayed DTMF stop, so both run
     * their work on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built lazily on first use, which is applySystemBars in onCreate, once the activity is
     * attached.
     */
    private val ui by lazy { Ui(this) }
    /**
     * Converts dp to pixels with the density read at call time, truncating the result: at density
     * 2.75, px(20) = 55 and px(1) = 2.
     */
    private val px = { v: Int -> (v * resources.displayMetrics.density).toInt() }
    private fun parseColor(hex: String): Int = Color.parseColor(hex)
    /**
     * Column that every render empties and refills; it is assigned in onCreate, so no helper that
     * adds to it may run before then.
     */
    private lateinit var root: LinearLayout

    /**
     * Stored once, so the same lambda instance is given to addListener and removeListener; a new
     * lambda at each call would not match the registered one.
     */
    private val listener = { render() }
    /**
     * Re-renders every second so the call and filter timers advance and renderEnded can time its
     * close, then reposts itself until onStop removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            render()
            main.postDelayed(this, 1000)
        }
    }
    /**
     * Time the ended screen was first drawn. render resets it to 0 whenever a primary call exists
     * again.
     */
    private var endedAt = 0L
    private var keypadDialog: AlertDialog? = null   // fermé avec l'écran pour ne pas survivre à l'activité

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the call screen appear over the lock screen and wake the display when it starts.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        supportActionBar?.hide()
        ui.applySystemBars(this)

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(28), px(20), px(28))
        }
        val scroll = ScrollView(this).apply {
            background = ui.pageBackground()
            // Stretches root to the viewport height so the weighted spacers have space to share;
            // without it they get zero height inside the ScrollView.
            isFillViewport = true
            addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        setContentView(scroll)
        // The launching intent may already ask to answer; the first drawing of the screen happens
        // later, when onStart posts the ticker.
        handleOp(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to the running activity, such as an answer action while the screen
        // is open, goes through the same check.
        handleOp(intent)
    }

    private fun handleOp(i: Intent?) {
        if (i?.getStringExtra(EXTRA_OP) == "answer") {
            // Answers only while the primary call is still ringing, so a repeated or late "answer"
            // intent leaves an active, held or ended call alone.
            CallManager.primary()?.takeIf { it.state == Call.STATE_RINGING }?.let { CallManager.answer(it) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here and undoing it in onStop limits redraws to the time the screen is
        // visible; post runs the first render on the next main-loop pass instead of a second
        // later.
        CallManager.addListener(listener)
        main.post(ticker)
    }

    override fun onStop() {
        CallManager.removeListener(listener)
        // Both must be removed here, or the listener and the self-reposting ticker would keep
        // redrawing a hidden activity.
        main.removeCallbacks(ticker)
        super.onStop()
    }

    override fun onDestroy() { keypadDialog?.dismiss(); super.onDestroy() }

    // ---- Construction d'UI ----

    private fun gap(dp: Int): View = View(this).also {
        // A 1 px wide view that adds dp of vertical space to root.
        root.addView(it, LinearLayout.LayoutParams(1, px(dp)))
    }

    private fun spacer() {
        // Zero height with weight 1: all spacers in root share the leftover height equally, so one
        // spacer above and one below a view centre it, as in renderEnded.
        root.addView(View(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private fun tv(t: String, sp: Float, color: String = "#FFFFFF", bold: Boolean = false, center: Boolean = false): TextView =
        TextView(this).apply {
            text = t; textSize = sp; setTextColor(parseColor(color))
            // When Fonts returns null, the platform default of the matching weight is used
            // instead.
            typeface = (if (bold) Fonts.bold(this@CallActivity) else Fonts.regular(this@CallActivity))
                ?: if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            if (center) gravity = Gravity.CENTER_HORIZONTAL
            setLineSpacing(0f, 1.15f)
        }

    private fun icon(res: Int, tint: String, sizeDp: Int): ImageView = ImageView(this).apply {
        setImageResource(res)
        imageTintList = ColorStateList.valueOf(parseColor(tint))
        // These LinearLayout params are replaced whenever a caller adds the icon to a FrameLayout
        // with its own params.
        layoutParams = LinearLayout.LayoutParams(px(sizeDp), px(sizeDp))
    }

    /**
     * BLUE always uses the shared primary drawable from ui, and any stroke passed in is ignored
     * for it.
     */
    private fun rounded(bg: String, radiusDp: Int, stroke: String? = null): GradientDrawable =
        when (bg) {
            BLUE -> ui.primary(radiusDp)
            else -> GradientDrawable().apply {
                // The stroke is always 1 dp. A radius such as 999 for chips is larger than half
                // the view height, and GradientDrawable clamps it to that half, so the ends come
                // out fully round.
                setColor(parseColor(bg)); cornerRadius = px(radiusDp).toFloat()
                if (stroke != null) setStroke(px(1), parseColor(stroke))
            }
        }

    private fun row(gravity: Int = Gravity.CENTER_VERTICAL, spacingDp: Int = 10): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; this.gravity = gravity
            // Spacing comes from a middle divider, an unfilled drawable spacingDp wide, so the gap
            // appears only between children and never before the first or after the last.
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            dividerDrawable = GradientDrawable().apply { setSize(px(spacingDp), 1) }
        }

    private fun column(spacingDp: Int): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        // Same divider spacing as row, but vertical; column(0) gives no gap between children.
        dividerDrawable = GradientDrawable().apply { setSize(1, px(spacingDp)) }
    }

    /** En-tête d'écran avec la signature Evvalix. */
    private fun header(right: View) {
        root.addView(ui.signature())
        gap(13)
        // The right-hand view sits on its own full-width line below the signature and a 13 dp gap,
        // pushed to the end edge.
        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                addView(right)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * Rounded, clickable bar whose icon takes the text colour. The MATCH_PARENT by heightDp params
     * set at the end are replaced when a caller adds the pill with its own params, as the
     * two-button rows do.
     */
    private fun pill(
        label: String, bg: String, iconRes: Int? = null, heightDp: Int = 60,
        textColor: String = "#FFFFFF", onClick: () -> Unit,
    ): LinearLayout = row(gravity = Gravity.CENTER, spacingDp = 10).apply {
        background = rounded(bg, 18)
        isClickable = true
        isFocusable = true
        contentDescription = label
        setOnClickListener { onClick() }
        if (iconRes != null) addView(icon(iconRes, textColor, 24))
        addView(tv(label, 17f, textColor, bold = true))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(heightDp))
    }

    private fun chip(text: String, bg: String, ink: String): TextView =
        tv(text, 13f, ink, bold = true).apply {
            // 999 dp radius gives a capsule whatever the text length; padding sets the chip size
            // around the text.
            background = rounded(bg, 999)
            setPadding(px(10), px(5), px(10), px(5))
        }

    private fun chipsRow(items: List<String>, bg: String, ink: String): LinearLayout =
        row(gravity = Gravity.START, spacingDp = 6).apply {
            // Only the first three items are shown; any further categories or indices are dropped.
            items.take(3).forEach { addView(chip(it, bg, ink)) }
        }

    private fun card(bg: String, stroke: String? = null, spacingDp: Int = 10): LinearLayout =
        column(spacingDp).apply {
            // Cards share a 20 dp radius and 18/16 dp padding; the stroke is only drawn when one
            // is given.
            background = rounded(bg, 20, stroke)
            setPadding(px(18), px(16), px(18), px(16))
        }

    private fun mmss(ms: Long): String {
        // Negative durations show as 0:00, and minutes are not folded into hours: 125000 ms gives
        // "2:05", 3725000 ms gives "62:05".
        val s = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }

    // ---- Rendu selon l'état du système ----

    private fun render() {
        // The whole tree is rebuilt on each call, so no view survives from one render to the next
        // and button handlers only need to change CallManager state.
        root.removeAllViews()
        // With no primary call, the ended screen is drawn; returning here also skips the reset of
        // endedAt below.
        val call = CallManager.primary() ?: return renderEnded()
        endedAt = 0L
        // Order matters: FILTERING and SUMMARY are tested before the call state, so a call in one
        // of these modes never shows the incoming or active layout, even while ringing.
        when {
            CallManager.mode == CallManager.Mode.SUMMARY -> renderSummary(call)
            CallManager.mode == CallManager.Mode.FILTERING -> renderFiltering(call)
            call.state == Call.STATE_RINGING -> renderIncoming(call)
            else -> renderActive(call)
        }
    }

    private fun renderEnded() {
        if (endedAt == 0L) endedAt = System.currentTimeMillis()
        spacer()
        root.addView(tv("Appel terminé", 24f, bold = true, center = true))
        spacer()
        // The ticker keeps calling render, so the close happens on a later pass: first ended
        // render at t=0, tick at 1000 ms is 500 ms short, tick at 2000 ms calls finish.
        if (System.currentTimeMillis() - endedAt > 1500) finish()
    }

    // ---- Entrant ----

    private fun renderIncoming(call: Call) {
        val number = CallManager.number(call)
        val contact = ContactNames.of(this, number)
        // rep stays null until CallManager.reputations has an entry for this number;
        // reputationCard shows that as a check in progress.
        val rep = CallManager.reputations[number]

        header(tv("Appel entrant", 13f, MUTED))
        gap(18)

        // Réputation visible dès la sonnerie (numéro inconnu seulement)
        if (contact == null && number.isNotBlank()) {
            root.addView(reputationCard(number, rep))
            gap(18)
        }

        // Identité
        val id = column(6).apply { gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, px(14), 0, 0) }
        id.addView(FrameLayout(this).apply {
            // An 84 dp box with 42 dp corners draws a circle, with the 38 dp person icon centred
            // inside.
            background = rounded("#16263A", 42)
            addView(icon(R.drawable.ic_person, MUTED, 38), FrameLayout.LayoutParams(px(38), px(38), Gravity.CENTER))
        }, LinearLayout.LayoutParams(px(84), px(84)))
        // A known contact shows its name over the formatted number; an unknown caller shows the
        // formatted number over "Numéro inconnu".
        id.addView(tv(contact ?: ContactNames.format(number), 32f, bold = true, center = true))
        id.addView(tv(if (contact != null) ContactNames.format(number) else "Numéro inconnu", 15f, MUTED, center = true))
        root.addView(id, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        spacer()

        // Filtrer l'appel — réservé aux numéros inconnus
        if (contact == null) {
            root.addView(filterButton { startFilter(call) })
            gap(18)
        }

        // Répondre / refuser
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                pill("Refuser", RED, R.drawable.ic_hangup, heightDp = 64, onClick = { CallManager.reject(call) }),
                LinearLayout.LayoutParams(0, px(64), 1f),
            )
            addView(View(this@CallActivity), LinearLayout.LayoutParams(px(12), 1))
            addView(
                pill("Répondre", GREEN, R.drawable.ic_phone, heightDp = 64, onClick = { CallManager.answer(call) }),
                LinearLayout.LayoutParams(0, px(64), 1f),
            )
        })
        // The report link uses the same condition as the reputation card and passes the number to
        // ReportActivity.
        if (contact == null && number.isNotBlank()) {
            gap(12)
            root.addView(tv("Signaler ce numéro", 15f, BLUE_PALE, bold = true, center = true).apply {
                setPadding(0, px(8), 0, px(8))
                setOnClickListener { openReport(number) }
            })
        }
    }

    /**
     * Builds one of two cards. Unless niveau is "moyen" or "eleve" it is a neutral info card: a
     * null rep reads as checking, "faible" shows the reporter count, and any other level, or a rep
     * without niveau, reads as no reports. "moyen" gives an amber warning card and "eleve" a red
     * one.
     */
    private fun reputationCard(number: String, rep: ApiClient.Reputation?): View {
        val niveau = rep?.niveau
        if (niveau != "moyen" && niveau != "eleve") {
            return card(CARD, CARD_STROKE, 6).apply {
                addView(row().apply {
                    addView(icon(R.drawable.ic_info, BLUE_LIGHT, 22))
                    addView(tv(
                        when {
                            rep == null -> "Vérification du numéro…"
                            niveau == "faible" -> "Signalé ${rep.signaleurs} fois"
                            else -> "Numéro inconnu"
                        }, 18f, bold = true,
                    ))
                })
                addView(tv(
                    when {
                        rep == null -> "Evvalix consulte les signalements de la communauté."
                        niveau == "faible" -> "Peu de signalements. Restez prudent si l'on vous demande un code ou un paiement."
                        else -> "Aucun signalement dans la communauté. Ce numéro n'est pas dans vos contacts."
                    }, 14f, "#C9D6E4"))
            }
        }
        val bg = if (niveau == "eleve") RED_SOFT else AMBER
        val ink = if (niveau == "eleve") RED_INK else AMBER_INK
        return card(bg).apply {
            addView(row().apply {
                addView(icon(R.drawable.ic_warning, ink, 26))
                addView(tv(
                    if (niveau == "eleve") "Appel probablement indésirable" else "Appel signalé par la communauté",
                    20f, ink, bold = true,
                ))
            })
            // rep!! cannot fail here: this point is reached only when niveau is "moyen" or
            // "eleve", and niveau is non-null only when rep is.
            addView(tv("${rep!!.signaleurs} signalements dans les 90 derniers jours", 15f, ink, bold = true))
            if (rep.categories.isNotEmpty()) {
                // Prefixes alpha 1F to the ink colour: RED_INK "#1F0606" becomes "#1F1F0606", the
                // same colour at 31/255 opacity, about 12%.
                addView(chipsRow(rep.categories.map { Categories.label(it) }, "#1F" + ink.drop(1), ink))
            }
            addView(tv("Pas une preuve : un numéro peut être usurpé. Ne donnez aucun code, mot de passe ni renseignement bancaire.", 12.5f, ink))
        }
    }

    /**
     * The text column takes the width left after the 48 dp badge (weight 1), so long text wraps
     * beside it instead of pushing it off screen.
     */
    private fun filterButton(onClick: () -> Unit): View = row(gravity = Gravity.CENTER_VERTICAL, spacingDp = 14).apply {
        background = rounded(BLUE, 23)
        setPadding(px(18), px(16), px(18), px(16))
        isClickable = true
        isFocusable = true
        contentDescription = "Filtrer avec Evvalix"
        setOnClickListener { onClick() }
        addView(FrameLayout(this@CallActivity).apply {
            background = rounded("#29FFFFFF", 24)
            addView(icon(R.drawable.ic_shield_line, "#FFFFFF", 26), FrameLayout.LayoutParams(px(26), px(26), Gravity.CENTER))
        }, LinearLayout.LayoutParams(px(48), px(48)))
        addView(column(3).apply {
            addView(tv("Filtrer avec Evvalix", 18f, bold = true))
            addView(tv("Evvalix répond et demande qui appelle. Vous écoutez en silence.", 13.5f, "#E3ECFF"))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun startFilter(call: Call) {
        // startFiltering signals failure by returning false, and only that case gets a toast;
        // success shows up on a later render if CallManager has entered FILTERING.
        if (!CallManager.startFiltering(this, call)) {
            Toast.makeText(this, "Filtrage impossible : autorise les appels dans « Téléphone Evvalix ».", Toast.LENGTH_LONG).show()
        }
    }

    // ---- Filtrage en cours (Evvalix parle à l'appelant) ----

    private fun renderFiltering(call: Call) {
        // ifBlank turns a blank screenedNumber into null so the elvis falls back to the call's own
        // number.
        val number = CallManager.screenedNumber.ifBlank { null } ?: CallManager.number(call)

        header(row(gravity = Gravity.CENTER_VERTICAL, spacingDp = 6).apply {
            background = rounded(CARD, 999)
            setPadding(px(12), px(6), px(12), px(6))
            addView(View(this@CallActivity).apply { background = rounded(OK_SOFT, 4) }, LinearLayout.LayoutParams(px(8), px(8)))
            // Elapsed time since CallManager.filterStartedAt, advanced by the ticker; a start time
            // in the future shows 0:00 through mmss.
            addView(tv("Filtrage · ${mmss(System.currentTimeMillis() - CallManager.filterStartedAt)}", 13f, BLUE_PALE, bold = true))
        })
        gap(18)

        // Représentation : Evvalix en conférence avec le numéro filtré
        root.addView(tv("Evvalix parle avec", 14f, MUTED, center = true))
        root.addView(tv(ContactNames.format(number), 30f, bold = true, center = true))
        gap(18)

        // Ondes
        root.addView(row(gravity = Gravity.CENTER, spacingDp = 6).apply {
            // Eight bars of fixed heights, 18 to 64 dp, in a 72 dp row; each render draws them
            // again the same way, so they stay still.
            for ((h, col) in listOf(22 to BLUE, 44 to "#3B7BF0", 64 to BLUE_LIGHT, 36 to "#3B7BF0", 54 to BLUE_LIGHT, 28 to BLUE, 46 to "#3B7BF0", 18 to BLUE)) {
                addView(View(this@CallActivity).apply { background = rounded(col, 3) }, LinearLayout.LayoutParams(px(6), px(h)))
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(72)))
        gap(18)

        // Journal d'étapes
        val online = CallManager.evvalixLegState() == Call.STATE_ACTIVE || CallManager.isMerged()
        root.addView(card(CARD, CARD_STROKE, 12).apply {
            addView(tv("Ce qu'Evvalix fait", 17f, bold = true))
            addView(step(if (online) "Evvalix est en ligne" else "Connexion à Evvalix…", if (online) 2 else 1))
            addView(step("Demande le nom, l'organisation ou le lien", if (online) 1 else 0))
            addView(step("Demande le motif de l'appel", 0))
            addView(step("Evvalix se retire, vous décidez", 0))
        })
        gap(18)

        // Micro coupé, rappel discret
        root.addView(row(spacingDp = 12).apply {
            background = rounded("#1E2A12", 16, "#3B4F1F")
            setPadding(px(14), px(12), px(14), px(12))
            addView(icon(R.drawable.ic_mic_off, "#C7E59A", 22))
            // The text reflects CallManager.isMuted at render time, so if the mic is opened, the
            // warning appears on the next render.
            addView(tv(
                if (CallManager.isMuted) "Votre micro est coupé. L'appelant n'entend qu'Evvalix."
                else "Attention : votre micro est ouvert.",
                14f, "#E4F2CF",
            ))
        })
        spacer()

        // Two ways out: takeOver gets this activity; Raccrocher calls hangupAll, which covers
        // every call, not just this one.
        root.addView(pill("Reprendre l'appel maintenant", BLUE, onClick = { CallManager.takeOver(this) }))
        gap(12)
        root.addView(pill("Raccrocher", RED, R.drawable.ic_hangup, onClick = { CallManager.hangupAll() }))
    }

    /** state : 0 en attente · 1 en cours · 2 fait */
    private fun step(label: String, state: Int): View = row().apply {
        // Any value other than 1 or 2 is drawn like 0.
        when (state) {
            1 -> addView(icon(R.drawable.ic_dot, BLUE_LIGHT, 20))
            2 -> addView(icon(R.drawable.ic_check, OK_SOFT, 20))
            else -> addView(icon(R.drawable.ic_dot, "#5B6F86", 20))
        }
        addView(tv(label, 15f, if (state == 0) MUTED else "#FFFFFF", bold = state == 1))
    }

    // ---- Verdict ----

    private fun renderSummary(call: Call) {
        // Same fallback as renderFiltering: the screened number wins unless it is blank.
        val number = CallManager.screenedNumber.ifBlank { null } ?: CallManager.number(call)
        val s = CallManager.summary

        header(tv("En ligne · ${stateTime(call)}", 13f, MUTED))
        gap(16)
        root.addView(tv("Evvalix s'est retirée. L'appelant est toujours en ligne, votre micro est coupé.", 14f, MUTED))
        root.addView(tv(ContactNames.format(number), 28f, bold = true))
        gap(16)

        // Verdict
        val (bg, ink, titre) = when (s?.verdict) {
            "suspect" -> Triple(RED_SOFT, RED_INK, "Suspect")
            "indetermine" -> Triple(NEUTRAL_SOFT, NEUTRAL_INK, "Indéterminé")
            "non_suspect_a_ce_stade" -> Triple(OK_SOFT, OK_INK, "Non suspect à ce stade")
            else -> Triple(CARD, "#FFFFFF", "Analyse en cours…")
        }
        root.addView(row(spacingDp = 12).apply {
            // The outline is drawn only while the summary is still null; a coloured verdict card
            // has none.
            background = rounded(bg, 20, if (s == null) CARD_STROKE else null)
            setPadding(px(18), px(16), px(18), px(16))
            addView(icon(if (s?.verdict == "suspect") R.drawable.ic_warning else R.drawable.ic_shield_line, ink, 30))
            addView(column(2).apply {
                addView(tv(titre, 21f, ink, bold = true))
                addView(tv(
                    when {
                        s == null -> "Evvalix prépare le résumé de l'échange."
                        s.indices.isNotEmpty() -> "${s.indices.size} indice(s) de fraude relevé(s)"
                        else -> "Aucun indice de fraude relevé"
                    }, 13.5f, ink, bold = true,
                ))
            })
        })

        if (s != null) {
            gap(16)
            val detail = column(0).apply {
                background = rounded(CARD, 20, CARD_STROKE)
                setPadding(px(18), px(6), px(18), px(6))
            }
            // A null or blank value shows as an em dash; a 1 px CARD_STROKE rule follows each line
            // except one marked last.
            fun line(label: String, value: String?, last: Boolean = false) {
                detail.addView(column(4).apply {
                    setPadding(0, px(12), 0, px(12))
                    addView(tv(label, 14f, MUTED))
                    addView(tv(value?.ifBlank { null } ?: "—", 15f, bold = true))
                })
                if (!last) detail.addView(View(this@CallActivity).apply { setBackgroundColor(parseColor(CARD_STROKE)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(1)))
            }
            line("Nom donné", s.nom)
            // If lien is null or blank, the row shows organisation under "Se présente comme";
            // otherwise it shows lien, and organisation is not displayed at all.
            line(if (s.lien.isNullOrBlank()) "Se présente comme" else "Lien avec vous", if (s.lien.isNullOrBlank()) s.organisation else s.lien)
            // Motif is the last row only when there are no indices; otherwise its rule separates
            // it from the indices block.
            line("Motif", s.motif, last = s.indices.isEmpty())
            if (s.indices.isNotEmpty()) {
                detail.addView(column(8).apply {
                    setPadding(0, px(12), 0, px(12))
                    addView(tv("Indices", 14f, MUTED))
                    addView(chipsRow(s.indices, "#3A1717", "#FFD3D3"))
                })
            }
            root.addView(detail)
            gap(12)
            root.addView(tv("Résumé fait à partir de ce que l'appelant a dit. Ce n'est pas une preuve : un numéro peut être usurpé.", 12.5f, MUTED))
        }
        spacer()

        // number is taken before hangupAll, so the report screen opens with the screened number
        // even though the calls are ending.
        root.addView(pill("Raccrocher et signaler", RED, R.drawable.ic_hangup, heightDp = 58, onClick = {
            CallManager.hangupAll()
            openReport(number)
        }))
        gap(12)
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                pill("Reprendre l'appel", BTN_DARK, heightDp = 54, onClick = { CallManager.resume(this@CallActivity) }),
                LinearLayout.LayoutParams(0, px(54), 1f),
            )
            addView(View(this@CallActivity), LinearLayout.LayoutParams(px(12), 1))
            addView(
                pill("Raccrocher", BTN_DARK, heightDp = 54, onClick = { CallManager.hangupAll() }),
                LinearLayout.LayoutParams(0, px(54), 1f),
            )
        })
    }

    // ---- Appel actif ----

    private fun renderActive(call: Call) {
        val number = CallManager.number(call)
        val contact = ContactNames.of(this, number)
        val rep = CallManager.reputations[number]
        // A call with children is a conference; its own number is then replaced by the title
        // "Conférence" and the participant list.
        val isConf = call.children.isNotEmpty()

        // Bandeau contextuel — réputation si numéro inconnu
        root.addView(ui.signature())
        gap(13)
        // Any known level other than "aucun", "faible" included, shows the banner, and only for a
        // number not in contacts.
        if (contact == null && rep != null && rep.niveau != "aucun") {
            root.addView(row().apply {
                background = rounded("#24F6CB7D", 14, "#73F6CB7D")
                setPadding(px(12), px(10), px(12), px(10))
                addView(icon(R.drawable.ic_warning, AMBER, 20))
                addView(tv("Numéro signalé ${rep.signaleurs} fois · ne donnez aucun code", 13.5f, "#FFE2B3", bold = true))
            })
        }

        gap(20)
        root.addView(tv(
            when {
                isConf -> "Conférence"
                contact == null -> ContactNames.format(number)
                else -> contact
            }, 32f, bold = true, center = true,
        ))
        // The number line under the title appears only when the title is a contact name, since
        // otherwise the title already is the number.
        if (contact != null && !isConf) {
            root.addView(tv(ContactNames.format(number), 16f, MUTED, center = true))
        }
        root.addView(tv(stateLabel(call), 16f, MUTED, center = true))

        if (isConf) {
            gap(14)
            root.addView(card(CARD, CARD_STROKE, 8).apply {
                // One row per child call. Retirer logs the masked number and disconnects only that
                // participant, leaving the others in the conference.
                call.children.forEach { c ->
                    val n = CallManager.number(c)
                    addView(LinearLayout(this@CallActivity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        val name = ContactNames.of(this@CallActivity, n) ?: ContactNames.format(n)
                        addView(
                            tv(name, 16f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                        )
                        addView(
                            pill("Retirer", RED, heightDp = 40, onClick = {
                                DiagLog.log(this@CallActivity, "conference_retirer ${DiagLog.mask(n)}")
                                c.disconnect()
                            }), LinearLayout.LayoutParams(px(110), px(40)),
                        )
                    })
                }
            })
        }
        // Each other call gets a line with its name or formatted number and its state label.
        CallManager.others(call).forEach { o ->
            val n = CallManager.number(o)
            val name = ContactNames.of(this, n) ?: ContactNames.format(n)
            root.addView(tv("Autre appel : $name — ${stateLabel(o)}", 14f, MUTED, center = true))
        }
        spacer()

        // Grille de contrôles
        val grid = GridLayout(this).apply { columnCount = 3 }
        val muted = CallManager.isMuted
        val spk = CallManager.isSpeaker
        val held = call.state == Call.STATE_HOLDING
        val twoCalls = CallManager.others(call).isNotEmpty()

        // Disabled cells stay in the grid at 40% opacity, and both isClickable and the listener
        // check enabled. Active cells switch to a white disc with a BG-coloured icon. Width 0 with
        // column weight 1 makes the three columns equal shares of the grid width.
        fun cell(res: Int, label: String, active: Boolean = false, accent: Boolean = false, enabled: Boolean = true, on: () -> Unit) {
            grid.addView(column(8).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                isClickable = enabled
                alpha = if (enabled) 1f else 0.4f
                contentDescription = label
                setOnClickListener { if (enabled) on() }
                val bgClr = when {
                    active -> "#FFFFFF"
                    accent -> BLUE
                    else -> BTN_DARK
                }
                addView(FrameLayout(this@CallActivity).apply {
                    background = rounded(bgClr, 35)
                    addView(icon(res, if (active) BG else "#FFFFFF", 28), FrameLayout.LayoutParams(px(28), px(28), Gravity.CENTER))
                }, LinearLayout.LayoutParams(px(70), px(70)))
                addView(tv(label, 13.5f, if (active) "#FFFFFF" else if (accent) BLUE_PALE else "#C9D6E4", bold = active || accent, center = true))
            }, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f),
            ).apply { width = 0; setMargins(px(6), px(11), px(6), px(11)) })
        }

        cell(R.drawable.ic_mic_off, if (muted) "Micro coupé" else "Muet", active = muted) { CallManager.toggleMute() }
        cell(R.drawable.ic_keypad, "Clavier") { keypad(call) }
        cell(R.drawable.ic_speaker, "Haut-parleur", active = spk) { CallManager.toggleSpeaker() }
        // With another call present, the slot merges; a false result from CallManager.merge is
        // logged and shown as a toast. Otherwise it opens DialerActivity to place another call.
        if (twoCalls) {
            cell(R.drawable.ic_merge, "Fusionner") {
                val ok = CallManager.merge(call)
                DiagLog.log(this, "fusion demandee resultat=$ok")
                if (!ok) {
                    Toast.makeText(this, "Fusion non proposée par le téléphone ou l'opérateur.", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            cell(R.drawable.ic_add, "Ajouter") {
                startActivity(Intent(this, DialerActivity::class.java))
            }
        }
        // The label and the active look follow the state when the grid is built, so after
        // toggleHold they change on the next render.
        cell(R.drawable.ic_pause, if (held) "Reprendre" else "Attente", active = held) { CallManager.toggleHold(call) }
        // Filtering stays disabled for conferences, while a second call exists, and for callers
        // found in contacts.
        cell(R.drawable.ic_shield_line, "Evvalix", accent = true,
            enabled = !isConf && !twoCalls && contact == null) { startFilter(call) }
        root.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        gap(18)

        // Raccrocher
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(FrameLayout(this@CallActivity).apply {
                background = rounded(RED, 38)
                isClickable = true
                contentDescription = "Raccrocher"
                // Unlike the other screens, this hangs up only the shown call, not every call.
                setOnClickListener { CallManager.hangup(call) }
                addView(icon(R.drawable.ic_hangup, "#FFFFFF", 32), FrameLayout.LayoutParams(px(32), px(32), Gravity.CENTER))
            }, LinearLayout.LayoutParams(px(76), px(76)))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun stateTime(c: Call): String {
        val connect = c.details.connectTimeMillis
        // A connect time of 0 or below, as before the call connects, shows an em dash instead of a
        // duration.
        return if (connect > 0) mmss(System.currentTimeMillis() - connect) else "—"
    }

    /**
     * Any state not listed gives an empty label.
     */
    private fun stateLabel(c: Call): String = when (c.state) {
        Call.STATE_DIALING, Call.STATE_CONNECTING -> "Composition…"
        Call.STATE_RINGING -> "Appel entrant"
        Call.STATE_HOLDING -> "En attente"
        Call.STATE_ACTIVE -> "En cours · ${stateTime(c)}"
        Call.STATE_DISCONNECTED -> "Terminé"
        Call.STATE_DISCONNECTING -> "Fin de l'appel…"
        else -> ""
    }

    private fun openReport(number: String) {
        startActivity(Intent(this, ReportActivity::class.java).putExtra(ReportActivity.EXTRA_NUMBER, number))
    }

    private fun keypad(call: Call) {
        // "123456789*0#" fills a three-column grid in four rows of three, in the usual keypad
        // order.
        val grid = GridLayout(this).apply { columnCount = 3; setPadding(px(12), px(12), px(12), px(12)) }
        "123456789*0#".forEach { ch ->
            grid.addView(Button(this).apply {
                text = ch.toString(); textSize = 22f
                setOnClickListener {
                    // Each tap starts the tone and schedules its stop 150 ms later on the main
                    // handler.
                    call.playDtmfTone(ch)
                    main.postDelayed({ call.stopDtmfTone() }, 150)
                }
            }, GridLayout.LayoutParams().apply { width = px(80); height = px(64) })
        }
        // The positive button has a null listener, so it only closes the dialog; opening the
        // keypad again replaces the stored reference.
        keypadDialog = AlertDialog.Builder(this).setView(grid).setPositiveButton("Fermer", null).show()
    }
}
