/*
 * Opens ReportActivity with or without a number extra, and checks the category list, a sent
 * report, and the plain-language replies for a repeat, bad input, an HTTP error and an unreachable
 * service. send taps the button and waits until the status text is no longer the sending
 * placeholder, so each call returns the final reply.
 */
package net.evvalix.protect

import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportActivityTest {

    private fun open(number: String?): ReportActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), ReportActivity::class.java)
        // The number travels under the key "numero". A null number leaves out the extra, so the
        // field starts empty.
        if (number != null) i.putExtra("numero", number)
        return Robolectric.buildActivity(ReportActivity::class.java, i).setup().get()
    }

    /** Taps send and gives the text shown once the reply is in. */
    private fun send(a: ReportActivity): String {
        val txt = a.findViewById<TextView>(R.id.txtReportResult)
        a.findViewById<TextView>(R.id.btnSend).performClick()
        // Returns the first text other than the "Envoi…" placeholder, whether it reports success
        // or an error.
        waitFor("reply") { txt.text.toString() != "Envoi…" }
        return txt.text.toString()
    }

    @Test
    fun reportIsSentWithCategoryAndComment() {
        ApiStub.point()
        // One earlier device report plus this send makes 2 reporters, which the reply shows as
        // level moyen. A second send from the same device is refused as a repeat within 24 hours.
        ApiStub.report("514 555 0401", 1)
        val a = open("514 555 0401")
        assertEquals(a.getString(R.string.report_title), a.title)
        val spn = a.findViewById<Spinner>(R.id.spnCategory)
        // The spinner lists labels, not codes, in Categories.ALL order. Selecting by the index of
        // a code therefore picks that category.
        assertEquals(Categories.ALL.map { it.second }, (0 until spn.count).map { spn.getItemAtPosition(it) })
        spn.setSelection(Categories.ALL.indexOfFirst { it.first == "faux_support" })
        a.findViewById<EditText>(R.id.edtComment).setText("Demande un accès à distance")
        assertEquals("Merci. Signalement enregistré.\nNiveau actuel : moyen (2 signaleur(s)).", send(a))
        val rep = ApiClient(a).reputation("514 555 0401")
        // The earlier report's default category arnaque and the chosen faux_support both appear.
        // They are compared as sets, so order is ignored.
        assertEquals(listOf("arnaque", "faux_support").toSet(), rep.categories.toSet())
        assertEquals("Tu as déjà signalé ce numéro dans les dernières 24 heures.", send(a))
    }

    @Test
    fun errorsAreSaidPlainly() {
        ApiStub.point()
        val a = open(null)
        assertEquals("", a.findViewById<EditText>(R.id.edtReportNumber).text.toString())
        // An empty number is refused at once, so this check reads the text without waiting.
        a.findViewById<TextView>(R.id.btnSend).performClick()
        assertEquals("Indique le numéro.", a.findViewById<TextView>(R.id.txtReportResult).text.toString())
        a.findViewById<EditText>(R.id.edtReportNumber).setText("12-34")
        assertEquals("Numéro invalide.", send(a))
        // A base with an extra path segment makes the server answer 404, and the app shows that
        // status code in its message.
        ApiStub.point(ApiStub.base + "/ailleurs")
        assertEquals("Erreur du service (404).", send(a))
        ApiStub.point("http://127.0.0.1:1/api/protect/v1")
        assertEquals("Service injoignable. Réessaie plus tard.", send(a))
    }
}
