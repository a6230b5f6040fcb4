/*
 * Appends timestamped event lines to a private file, halves the file once it passes 64 KiB,
 * returns its last 80 lines for display, and cuts phone numbers down to their last four digits.
 */
package net.evvalix.protect

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Journal technique local : événements et statuts, numéros tronqués
 * (voir [mask]). Le fichier reste dans le répertoire privé de l'application.
 */
object DiagLog {
    private const val FILE = "diag.log"
    private const val MAX_BYTES = 64 * 1024

    @Synchronized
    fun log(ctx: Context, event: String) {
        val f = File(ctx.filesDir, FILE)
        // Trimming happens before the append, so the file can go past the limit by one entry.
        if (f.exists() && f.length() > MAX_BYTES) {
            // Garde la seconde moitié la plus récente, jamais tout effacer.
            val tail = f.readText().takeLast(MAX_BYTES / 2)
            f.writeText(tail)
        }
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA_FRENCH).format(Date())
        f.appendText("$ts  $event\n")
    }

    fun read(ctx: Context): String {
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return "(vide)"
        return f.readLines().takeLast(80).joinToString("\n")
    }

    fun mask(number: String?): String {
        val d = (number ?: "").filter { it.isDigit() }
        // For example, "(514) 555-0199" keeps its digits and gives "…0199", while null or fewer
        // than four digits give just "…".
        return if (d.length >= 4) "…${d.takeLast(4)}" else "…"
    }
}
