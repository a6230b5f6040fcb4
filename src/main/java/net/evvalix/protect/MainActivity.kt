/*
 * Main screen. It sends the user to WizardActivity until Setup reports the wizard as done.
 * Otherwise it wires buttons to role requests, system settings pages, a permission request, the
 * dialer, reporting and a reputation check. Network work runs on the single background executor
 * io, and results come back through runOnUiThread. onResume re-reads the screening and dialer
 * roles, the overlay permission and the registration status every time the screen returns. io is
 * shut down in onDestroy.
 */
package net.evvalix.protect

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/**
 * Écran principal : état de la protection, réglages, vérification et signalement d'un numéro,
 * journal de diagnostic. Au premier lancement, l'assistant s'ouvre à sa place.
 */
class MainActivity : AppCompatActivity() {

    /**
     * One thread runs the registration probe and the reputation checks one after another, in the
     * order they were queued.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * The launchers are fields because registerForActivityResult must be called before the
     * activity is started. Only the role request's result code is logged.
     */
    private val roleLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        DiagLog.log(this, "principal role resultat=${it.resultCode}")
    }
    /**
     * The permission grant result is not read here.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() keeps MainActivity off the back stack behind the wizard, and the return skips
        // setContentView so no view lookup runs.
        if (!Setup.wizardDone(this)) {
            startActivity(Intent(this, WizardActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        val rm = getSystemService(RoleManager::class.java)
        val edtNumber = findViewById<EditText>(R.id.edtNumber)

        click(R.id.btnRole) { roleLauncher.launch(rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)) }
        click(R.id.btnDialerRole) { roleLauncher.launch(rm.createRequestRoleIntent(RoleManager.ROLE_DIALER)) }
        click(R.id.btnOverlay) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        // Contact permissions from Setup and POST_NOTIFICATIONS are requested together in one
        // launch.
        click(R.id.btnPerms) { permLauncher.launch(Setup.CONTACT_PERMS + Manifest.permission.POST_NOTIFICATIONS) }
        click(R.id.btnAppSettings) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
        click(R.id.btnOpenDialer) { startActivity(Intent(this, DialerActivity::class.java)) }
        click(R.id.btnReport) {
            startActivity(Intent(this, ReportActivity::class.java)
                .putExtra(ReportActivity.EXTRA_NUMBER, edtNumber.text.toString().trim()))
        }
        // The field is trimmed, so "  " becomes "" and check shows the hint without sending a
        // request.
        click(R.id.btnCheck) { check(edtNumber.text.toString().trim()) }
        click(R.id.btnDiag) {
            AlertDialog.Builder(this).setTitle(R.string.btn_diag)
                .setMessage(DiagLog.read(this)).setPositiveButton("Fermer", null).show()
        }
    }

    private fun click(id: Int, on: () -> Unit) = findViewById<Button>(id).setOnClickListener { on() }

    /** L'état réel est relu à chaque retour (rôles et autorisations changent hors de l'application). */
    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.txtRole).setText(if (Setup.screening(this)) R.string.role_on else R.string.role_off)
        findViewById<TextView>(R.id.txtDialer).setText(if (Setup.dialer(this)) R.string.dialer_on else R.string.dialer_off)
        findViewById<TextView>(R.id.txtOverlay)
            .setText(if (Settings.canDrawOverlays(this)) R.string.overlay_on else R.string.overlay_off)
        val txtApi = findViewById<TextView>(R.id.txtApi)
        txtApi.text = "Service Evvalix : vérification…"
        // ApiClient is created inside the task, so any work its constructor does also stays off
        // the main thread.
        io.execute {
            // Sans jeton, l'enregistrement montre aussi si le service répond ; avec un jeton, rien ne part.
            val msg = try {
                ApiClient(this).ensureRegistered()
                "Service Evvalix : appareil enregistré."
            } catch (e: Exception) {
                "Service Evvalix injoignable : appareil non enregistré."
            }
            // txtApi was captured before the task. If onResume runs twice, both tasks finish in
            // order on the one thread, and the later message overwrites the earlier one.
            runOnUiThread { txtApi.text = msg }
        }
    }

    private fun check(number: String) {
        val txt = findViewById<TextView>(R.id.txtResult)
        if (number.isEmpty()) {
            txt.setText(R.string.check_hint)
            return
        }
        txt.text = "Vérification…"
        io.execute {
            // ApiException is matched before the general catch, so a service error shows its code,
            // e.g. "Erreur du service (429).", while any other failure, such as no network, shows
            // the retry message.
            val msg = try {
                val r = ApiClient(this).reputation(number)
                "Niveau : ${r.niveau} (${r.signaleurs} signaleur(s))" +
                    (if (r.categories.isNotEmpty()) "\n" + r.categories.joinToString(", ") { Categories.label(it) } else "") +
                    (if (r.verifie) "\nNuméro vérifié." else "") +
                    "\n${r.avertissement}"
            } catch (e: ApiClient.ApiException) {
                "Erreur du service (${e.code})."
            } catch (e: Exception) {
                "Service injoignable. Réessaie plus tard."
            }
            runOnUiThread { txt.text = msg }
        }
    }

    /**
     * After shutdown the executor takes no new tasks; queued tasks still run and post through
     * runOnUiThread.
     */
    override fun onDestroy() { io.shutdown(); super.onDestroy() }
}
