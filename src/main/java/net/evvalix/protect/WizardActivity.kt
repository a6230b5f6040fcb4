/*
 * Walks the user through a fixed sequence of setup screens, from a welcome page through the
 * phone-role, dock icon, contacts, notification and Xiaomi lock-screen steps to a summary. The
 * current position lives in step; go() changes it and render() rebuilds the whole screen from
 * scratch. Each rebuild re-reads the real settings from Setup, so a step counts as done only when
 * Setup says it is. onResume, the permission and role callbacks, and the background service check
 * all call render(), so the screen catches up after the user returns from system settings. The
 * summary screen links each unfinished setting back to its step and records the wizard as done.
 */
package net.evvalix.protect

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.util.concurrent.Executors

/**
 * Assistant de mise en route. Chaque étape mène au réglage concerné ; l'état réel
 * (Setup) reste la source de vérité : l'étape ne s'affiche comme activée que quand
 * c'est vrai.
 */
class WizardActivity : AppCompatActivity() {

  /**
   * Created in onCreate before any render(); all view builders below depend on it.
   */
  private lateinit var ui: Ui
  /**
   * Container that render() empties and refills on every screen change.
   */
  private lateinit var root: LinearLayout
  /**
   * Ranges from 1 to TOTAL: 1 is the welcome page, 2 to 6 are the setting steps and TOTAL is the
   * summary.
   */
  private var step = 1
  /**
   * Stays null until the background check in onCreate finishes, then holds whether that check
   * succeeded; the summary reads it to pick the service row's text.
   */
  private var serviceOk: Boolean? = null
  /**
   * Its one thread runs the network check off the main thread; onDestroy shuts it down.
   */
  private val io = Executors.newSingleThreadExecutor()

  /**
   * Declared as a field so it is registered before the activity starts, which
   * registerForActivityResult requires.
   */
  private val roleLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    // Re-renders whatever the result code, since the dialer step reads the actual role state
    // rather than this result.
    DiagLog.log(this, "assistant role resultat=${it.resultCode}"); render()
  }
  private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
    DiagLog.log(this, "assistant permissions " + res.entries.joinToString(" ") { "${it.key.substringAfterLast('.')}=${it.value}" })
    // Re-rendering is enough, because the contacts and notification steps read the real permission
    // state.
    render()
  }

  /**
   * Sets up the bars, the step and the scrolling container; the step is clamped, so a requested
   * step of 9 opens step 7 and 0 opens step 1.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    supportActionBar?.hide()
    ui = Ui(this, true)
    ui.applySystemBars(this)
    // L'extra EXTRA_STEP permet d'ouvrir directement une étape précise ; une recréation garde l'étape en cours.
    step = (savedInstanceState?.getInt(EXTRA_STEP) ?: intent.getIntExtra(EXTRA_STEP, 1)).coerceIn(1, TOTAL)
    root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.setPadding(ui.px(20), ui.px(28), ui.px(20), ui.px(28))
    val scroll = ScrollView(this).apply {
      background = ui.pageBackground()
      isFillViewport = true
      addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    setContentView(scroll)
    // Vérifie en arrière-plan que le service Evvalix répond ; la dernière étape affiche le résultat.
    io.execute {
      // Any exception counts as unreachable; the result is never retried while this activity
      // lives.
      val ok = try { ApiClient(this).ensureRegistered(); true } catch (e: Exception) { false }
      serviceOk = ok
      // Only the summary shows the service row; on other steps the new value appears at the next
      // render().
      runOnUiThread { if (step == TOTAL) render() }
    }
  }

  /**
   * Re-renders on each return, for example from the app details or default apps settings, so
   * finished steps show as done.
   */
  override fun onResume() { super.onResume(); render() }
  /**
   * Keeps the current step across recreation; onCreate reads it before the intent extra.
   */
  override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putInt(EXTRA_STEP, step) }
  override fun onDestroy() { io.shutdown(); super.onDestroy() }

  /**
   * Clamps the target and skips the Xiaomi step on other devices, so go(6) on a non-Xiaomi phone
   * lands on the summary (7).
   */
  private fun go(s: Int) { step = s.coerceIn(1, TOTAL); if (step == 6 && !Setup.isXiaomi) step = TOTAL; render() }

  private fun render() {
    // Clearing first is what lets every call rebuild the screen without stacking old views.
    root.removeAllViews()
    root.addView(ui.signature())
    ui.gap(root, 16)
    // Any step outside 2 to 6 (only TOTAL after clamping) shows the summary; 1 shows the welcome
    // page.
    when (step) {
      1 -> welcome()
      2 -> stepScreen(
        icon = R.drawable.ic_phone,
        title = "Faites d'Evvalix votre application Téléphone",
        body = "C'est ce qui permet à Evvalix d'afficher l'alerte sur l'écran d'appel, même quand le téléphone est verrouillé.",
        bullets = listOf(
          "Vos appels fonctionnent comme avant, urgences comprises.",
          "Vous pouvez revenir à l'ancienne application à tout moment."
        ),
        done = Setup.dialer(this),
        action = "Choisir Evvalix",
        onAction = { requestDialer() },
        help = "Rien ne se passe ? Dans Paramètres › Applications › Evvalix Protect, touchez ⋮ puis « Autoriser les paramètres restreints », et réessayez.",
        onHelp = { openAppSettings() }
      )
      // Confirming here marks the dock step done through Setup, because the code has no way to
      // check the dock itself.
      3 -> stepScreen(
        icon = R.drawable.ic_phone,
        title = "Mettez Evvalix dans votre dock",
        body = "Remplacez l'icône Téléphone de Xiaomi par celle d'Evvalix : vous toucherez le même bouton qu'avant.",
        bullets = listOf(
          "1. Touchez « Ajouter l'icône » ci-dessous et confirmez.",
          "2. Appui long sur l'ancienne icône Téléphone du dock › Retirer.",
          "3. Glissez « Téléphone Evvalix » à sa place."
        ),
        done = Setup.dockDone(this),
        action = "Ajouter l'icône",
        onAction = { pinDialer() },
        confirm = "C'est fait",
        onConfirm = { Setup.setDockDone(this); go(4) },
        extra = dockIllustration()
      )
      // Requests the whole Setup.CONTACT_PERMS set at once; permLauncher re-renders with the
      // outcome.
      4 -> stepScreen(
        icon = R.drawable.ic_contacts,
        title = "Reconnaître vos contacts",
        body = "Evvalix lit vos contacts et votre journal d'appels pour laisser sonner les gens que vous connaissez.",
        bullets = listOf("Vos contacts ne sont jamais filtrés.", "Ils ne sont jamais envoyés au service Evvalix."),
        done = Setup.contacts(this),
        action = "Autoriser l'accès",
        onAction = { permLauncher.launch(Setup.CONTACT_PERMS) }
      )
      5 -> stepScreen(
        icon = R.drawable.ic_bell,
        title = "Recevoir les alertes",
        body = "Evvalix vous prévient quand un numéro signalé appelle, et affiche l'écran d'appel par-dessus l'écran verrouillé.",
        bullets = listOf("Seulement pour les appels et les filtrages.", "Aucune publicité, aucune notification promotionnelle."),
        done = Setup.notifications(this),
        action = "Autoriser les notifications",
        onAction = { permLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) }
      )
      // As with the dock, the user's confirmation is stored through Setup, and this step then
      // jumps straight to the summary.
      6 -> stepScreen(
        icon = R.drawable.ic_lock,
        title = "Réglages propres à Xiaomi",
        body = "Sur votre téléphone, Xiaomi bloque l'affichage sur l'écran verrouillé tant que vous ne l'autorisez pas.",
        bullets = listOf("Ouvrez « Autres autorisations ».", "Activez « Afficher sur l'écran de verrouillage » et « Afficher les fenêtres pop-up en arrière-plan »."),
        done = Setup.xiaomiDone(this),
        action = "Ouvrir les réglages",
        onAction = { openAppSettings() },
        confirm = "C'est fait",
        onConfirm = { Setup.setXiaomiDone(this); go(TOTAL) }
      )
      else -> finished()
    }
  }

  /**
   * Draws TOTAL equal segments; with step 3 of 7 the first three use the bright colour and the
   * other four the dim one.
   */
  private fun progress() {
    val bar = ui.row(spacingDp = 6)
    for (i in 1..TOTAL) {
      val seg = View(this).apply { background = ui.rounded(if (i <= step) "#2466B4" else "#294A73", 2) }
      bar.addView(seg, LinearLayout.LayoutParams(0, ui.px(4), 1f))
    }
    root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(4)))
    ui.gap(root, 10)
    val head = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    head.addView(ui.tv("Étape $step sur $TOTAL", 13f, "#B4C6E0"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    // No skip link on the summary, as there is no further step.
    if (step < TOTAL) {
      head.addView(ui.tv("Passer", 13f, "#B9D2FF", true).apply {
        setPadding(ui.px(8), ui.px(4), 0, ui.px(4))
        // Goes through go(), so skipping from step 5 also skips the Xiaomi step on other devices.
        setOnClickListener { go(step + 1) }
      })
    }
    root.addView(head)
  }

  /**
   * Welcome page without a progress bar; its single button starts at step 2.
   */
  private fun welcome() {
    ui.spacer(root)
    root.addView(ui.iconTile(R.drawable.ic_shield_line, "#2466B4", "#FFFFFF", 88, 48, 26))
    ui.gap(root, 18)
    root.addView(ui.tv("Bienvenue dans Evvalix Protect", 30f, bold = true))
    ui.gap(root, 12)
    root.addView(ui.tv("Evvalix repère les appels douteux et peut répondre à votre place pour savoir qui appelle.", 16f, "#D4E1F5"))
    ui.gap(root, 20)
    val feats = ui.column(16)
    feats.addView(feature("Repérez les numéros signalés", "La communauté signale les appels frauduleux."))
    feats.addView(feature("Laissez Evvalix répondre", "Elle demande qui appelle pendant que vous écoutez."))
    feats.addView(feature("Vos contacts sonnent normalement", "Ils ne sont jamais filtrés ni envoyés à Evvalix."))
    root.addView(feats)
    ui.spacer(root)
    root.addView(ui.pill("Commencer", "#2466B4") { go(2) })
    ui.gap(root, 10)
    root.addView(ui.tv("Configuration en 2 minutes · $TOTAL étapes", 13f, "#B4C6E0", center = true))
  }

  /**
   * Check icon beside a title and subtitle; the text column takes weight 1 so it fills the width
   * left after the icon.
   */
  private fun feature(title: String, sub: String): LinearLayout {
    val r = ui.row(Gravity.TOP, 12)
    val tile = ui.iconTile(R.drawable.ic_check, "#102B50", "#4ADE80", 32, 20, 10)
    r.addView(tile)
    val col = ui.column(2)
    col.addView(ui.tv(title, 15f, bold = true))
    col.addView(ui.tv(sub, 13.5f, "#B4C6E0"))
    r.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    return r
  }

  /**
   * Shared layout for steps 2 to 6; done switches the screen between an "activated" state and the
   * action buttons.
   */
  private fun stepScreen(
    icon: Int,
    title: String,
    body: String,
    bullets: List<String>,
    done: Boolean,
    action: String,
    onAction: () -> Unit,
    help: String? = null,
    onHelp: (() -> Unit)? = null,
    confirm: String? = null,
    onConfirm: (() -> Unit)? = null,
    extra: View? = null
  ) {
    progress()
    ui.spacer(root)
    root.addView(ui.iconTile(icon, "#102B50", "#91B8FF", 72, 34, 22, "#294A73"))
    ui.gap(root, 18)
    root.addView(ui.tv(title, 27f, bold = true))
    ui.gap(root, 12)
    root.addView(ui.tv(body, 15.5f, "#D4E1F5"))
    ui.gap(root, 18)
    // When an illustration is present, bullets become plain lines, since those steps carry their
    // own numbering.
    if (extra != null) { root.addView(extra); ui.gap(root, 14) }
    val list = ui.card(10)
    bullets.forEach { list.addView(if (extra != null) ui.tv(it, 14f, "#D4E1F5") else ui.bullet(it)) }
    root.addView(list)
    // Once done, the green banner replaces the help text, so help only shows while the step is
    // unfinished.
    if (done) {
      ui.gap(root, 14)
      val ok = ui.row(spacingDp = 10)
      ok.background = ui.rounded("#4ADE80", 16)
      ok.setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(12))
      ok.addView(ui.icon(R.drawable.ic_check, "#052E16", 22))
      ok.addView(ui.tv("C'est activé", 15f, "#052E16", true))
      root.addView(ok)
    } else if (help != null) {
      ui.gap(root, 12)
      // Help text is tappable only when a handler was given.
      root.addView(ui.tv(help, 13f, "#B4C6E0").apply { if (onHelp != null) setOnClickListener { onHelp() } })
    }
    ui.spacer(root)
    // A finished step offers just "Continuer"; an unfinished one shows its action plus a second
    // button.
    if (done) {
      root.addView(ui.pill("Continuer", "#2466B4") { go(step + 1) })
    } else {
      root.addView(ui.pill(action, "#2466B4") { onAction() })
      ui.gap(root, 12)
      // A confirm pair replaces "Plus tard" for steps the code cannot verify; both pieces must be
      // given.
      if (confirm != null && onConfirm != null) {
        root.addView(ui.pill(confirm, "#1C3D69", 52) { onConfirm() })
      } else {
        root.addView(ui.pill("Plus tard", "#1C3D69", 52) { go(step + 1) })
      }
    }
  }

  private fun finished() {
    progress()
    ui.spacer(root)
    root.addView(ui.iconTile(R.drawable.ic_check, "#4ADE80", "#052E16", 72, 38, 36))
    ui.gap(root, 18)
    // Number of unfinished settings according to Setup; 0 selects the ready heading and text.
    val missing = Setup.missing(this)
    root.addView(ui.tv(if (missing == 0) "Tout est prêt" else "Presque prêt", 30f, bold = true))
    ui.gap(root, 10)
    root.addView(ui.tv(
      if (missing == 0) "Evvalix Protect vérifie maintenant chaque appel inconnu."
      else "Il reste $missing réglage(s). Touchez « À régler » pour y revenir.",
      15.5f, "#D4E1F5"))
    ui.gap(root, 18)
    val box = ui.column(0)
    box.background = ui.rounded("#102B50", 18, "#294A73")
    box.setPadding(ui.px(16), ui.px(4), ui.px(16), ui.px(4))
    // Each row pairs a label, its current state and the step it links back to.
    val rows = mutableListOf(
      Triple("Application Téléphone", Setup.dialer(this), 2),
      Triple("Icône dans le dock", Setup.dockDone(this), 3),
      Triple("Contacts et journal d'appels", Setup.contacts(this), 4),
      Triple("Notifications", Setup.notifications(this), 5)
    )
    // The Xiaomi row appears only on devices where that step is shown.
    if (Setup.isXiaomi) rows.add(Triple("Écran verrouillé (Xiaomi)", Setup.xiaomiDone(this), 6))
    // Every setting row, including the last, is followed by a divider, so the service row sits
    // below one.
    rows.forEach { (label, ok, target) -> box.addView(statusLine(label, ok) { go(target) }); box.addView(divider()) }
    val svc = serviceOk
    // Given no fix action, this row is never tappable; it reads "Vérification…" while the check
    // runs and "Injoignable" after a failure.
    box.addView(statusLine("Service Evvalix connecté", svc == true, if (svc == null) "Vérification…" else "Injoignable"))
    root.addView(box)
    ui.spacer(root)
    root.addView(ui.pill("Ouvrir Evvalix Protect", "#2466B4") {
      // Marks the wizard done before leaving, then opens the main screen and closes this one.
      Setup.setWizardDone(this)
      startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
      finish()
    })
  }

  /**
   * One-pixel full-width separator between summary rows.
   */
  private fun divider() = View(this).apply {
    setBackgroundColor(ui.c("#294A73"))
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(1))
  }

  /**
   * An enabled item shows "Activé"; otherwise it shows state, which is tappable only when onFix is
   * given.
   */
  private fun statusLine(label: String, ok: Boolean, state: String = "À régler", onFix: (() -> Unit)? = null): LinearLayout {
    val r = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    r.setPadding(0, ui.px(13), 0, ui.px(13))
    r.addView(ui.tv(label, 15f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    if (ok) r.addView(ui.tv("Activé", 15f, "#4ADE80", true))
    else r.addView(ui.tv(state, 15f, "#F6CB7D", true).apply { if (onFix != null) setOnClickListener { onFix() } })
    return r
  }

  /** Schéma du dock : l'icône Téléphone Evvalix suivie de trois emplacements. */
  private fun dockIllustration(): View {
    val dock = ui.row(Gravity.CENTER, 18).apply {
      background = ui.rounded("#1A2B42", 26, "#294A73")
      setPadding(ui.px(18), ui.px(14), ui.px(18), ui.px(14))
    }
    dock.addView(ImageView(this).apply {
      setImageResource(R.drawable.ic_launcher_phone)
      layoutParams = LinearLayout.LayoutParams(ui.px(52), ui.px(52))
    })
    // The three identical tiles stand for the other dock slots, to the right of the Evvalix icon.
    listOf("#3A4B63", "#3A4B63", "#3A4B63").forEach { c ->
      dock.addView(View(this).apply { background = ui.rounded(c, 14) }, LinearLayout.LayoutParams(ui.px(52), ui.px(52)))
    }
    // Centres the dock above its caption.
    return ui.column(8).apply {
      gravity = Gravity.CENTER_HORIZONTAL
      addView(dock)
      addView(ui.tv("Votre dock, avec Téléphone Evvalix à gauche", 12.5f, "#B4C6E0", center = true))
    }
  }

  /** Demande à l'écran d'accueil d'épingler l'icône Téléphone. Si le lanceur ne le
   *  permet pas, un message explique comment la glisser depuis la liste des applications. */
  private fun pinDialer() {
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
      Toast.makeText(this, "Votre écran d'accueil ne permet pas l'ajout automatique. Glissez l'icône Téléphone Evvalix depuis la liste des applications.", Toast.LENGTH_LONG).show()
      return
    }
    // A pinned shortcut needs an intent with an action, so ACTION_MAIN is set on the
    // DialerActivity intent.
    val shortcut = ShortcutInfoCompat.Builder(this, "telephone_evvalix")
      .setShortLabel("Téléphone")
      .setLongLabel("Téléphone Evvalix")
      .setIcon(IconCompat.createWithResource(this, R.drawable.ic_launcher_phone))
      .setIntent(Intent(this, DialerActivity::class.java).setAction(Intent.ACTION_MAIN))
      .build()
    // The result only says whether the request was sent; the dock step still relies on the user's
    // "C'est fait".
    val accepted = ShortcutManagerCompat.requestPinShortcut(this, shortcut, null)
    DiagLog.log(this, "dock epinglage_demande=$accepted")
  }

  /**
   * Uses the role request when the dialer role exists; otherwise it opens the default apps screen,
   * and onResume re-renders on return.
   */
  private fun requestDialer() {
    val rm = getSystemService(RoleManager::class.java)
    if (rm.isRoleAvailable(RoleManager.ROLE_DIALER)) roleLauncher.launch(rm.createRequestRoleIntent(RoleManager.ROLE_DIALER))
    else startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
  }

  /**
   * Opens this app's details page; the help text and the Xiaomi step both send the user here.
   */
  private fun openAppSettings() {
    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
  }

  companion object {
    /**
     * Welcome, five setting steps and the summary; the summary is always the last step.
     */
    const val TOTAL = 7
    const val EXTRA_STEP = "step"
  }
}
