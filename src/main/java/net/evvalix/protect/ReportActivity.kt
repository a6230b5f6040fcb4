/*
 * Lets the user report a phone number to the service. The number field is prefilled from the
 * intent extra and the spinner lists the labels of Categories.ALL. Pressing send checks the
 * number, disables the button and hands the request to one background thread. That thread calls
 * ApiClient.report, turns the result or the error into a message, and posts it back to the UI
 * thread, which shows it and enables the button again. The executor is shut down when the activity
 * is destroyed.
 */
package net.evvalix.protect

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

class ReportActivity : AppCompatActivity() {

    /**
     * A single worker thread, so report requests run one at a time and never in parallel.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        val edtNumber = findViewById<EditText>(R.id.edtReportNumber)
        val spn = findViewById<Spinner>(R.id.spnCategory)
        val edtComment = findViewById<EditText>(R.id.edtComment)
        val btn = findViewById<Button>(R.id.btnSend)
        val txt = findViewById<TextView>(R.id.txtReportResult)

        // Without the extra, the field starts empty.
        edtNumber.setText(intent.getStringExtra(EXTRA_NUMBER) ?: "")

        spn.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            Categories.ALL.map { it.second }
        )

        btn.setOnClickListener {
            // Les champs sont lus sur le thread principal, avant l'envoi.
            val number = edtNumber.text.toString().trim()
            if (number.isEmpty()) {
                txt.text = "Indique le numéro."
                return@setOnClickListener
            }
            // The position indexes Categories.ALL directly because the adapter was built from that
            // same list in the same order. The label is shown, but the first element of the pair
            // is what gets sent.
            val category = Categories.ALL[spn.selectedItemPosition].first
            // A blank comment is sent as null, not as an empty string.
            val comment = edtComment.text.toString().trim().ifEmpty { null }

            // The button stays disabled until the result is posted back, so a second tap cannot
            // start another report while one is in flight.
            btn.isEnabled = false
            txt.text = "Envoi…"
            io.execute {
                val msg = try {
                    val r = ApiClient(this).report(number, category, comment)
                    DiagLog.log(this, "signalement_envoye ${DiagLog.mask(number)} categorie=$category")
                    "Merci. Signalement enregistré.\n" +
                        "Niveau actuel : ${r.niveau} (${r.signaleurs} signaleur(s))."
                } catch (e: ApiClient.ApiException) {
                    // Known error codes get their own message. Any other code falls back to a
                    // generic message that shows e.code.
                    when (e.erreur) {
                        "numero_invalide" -> "Numéro invalide."
                        "deja_signale" -> "Tu as déjà signalé ce numéro dans les dernières 24 heures."
                        else -> "Erreur du service (${e.code})."
                    }
                } catch (e: Exception) {
                    "Service injoignable. Réessaie plus tard."
                }
                runOnUiThread {
                    txt.text = msg
                    btn.isEnabled = true
                }
            }
        }
    }

    override fun onDestroy() { io.shutdown(); super.onDestroy() }

    companion object { const val EXTRA_NUMBER = "numero" }
}
