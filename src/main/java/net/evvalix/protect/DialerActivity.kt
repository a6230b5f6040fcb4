/*
 * Builds the phone screen in code: a number field fed by a keypad, then backspace, call and
 * contacts buttons, then up to 40 recent call-log rows. Calls go through place(). When CALL_PHONE
 * is missing, place() keeps the number in pending and asks for permissions, and the perms callback
 * retries that number once if CALL_PHONE is now granted and reloads the recents. The recents are
 * rebuilt on every onResume and after every permission result. A tel: intent fills the field both
 * at creation and through onNewIntent.
 */
package net.evvalix.protect

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.TelecomManager
import android.text.InputType
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * Écran Téléphone : clavier numérique (saisie, correction, bouton
 * « Appeler »), accès Contacts et liste des appels récents lue dans le
 * journal d'appels Android (tap = reprendre le numéro). Un intent `tel:`
 * préremplit le numéro. L'appel sortant passe par [TelecomManager.placeCall].
 */
class DialerActivity : AppCompatActivity() {

    private lateinit var edt: EditText
    /**
     * Holds the number while the permission dialog is open. It is cleared before the retry so that
     * a later result does not place the same call again.
     */
    private var pending = ""

    /**
     * Runs after either permission request, whatever the user answered. The pending number is
     * placed only once CALL_PHONE is granted, so a denial does not ask again without end.
     */
    private val perms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        val n = pending
        if (n.isNotEmpty()) {
            pending = ""
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) place(n)
        }
        loadRecents()
    }

    /**
     * Converts dp to pixels and truncates the result: at density 2.75, px(16) gives 44.
     */
    private fun px(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun scroll(v: View) = ScrollView(this).also { it.addView(v) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Téléphone"

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(12), px(16), px(16))
        }

        // --- Tête ---
        root.addView(TextView(this).apply {
            text = "Téléphone"
            textSize = 26f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, px(16), 0, px(8))
        })

        // --- Champ du numéro ---
        edt = EditText(this).apply {
            textSize = 28f
            gravity = Gravity.CENTER
            inputType = InputType.TYPE_CLASS_PHONE
            hint = "Numéro"
        }
        root.addView(edt)

        // --- Clavier ---
        val keys = "123456789*0#"
        val grid = GridLayout(this).apply { columnCount = 3 }
        for (c in keys) {
            val b = Button(this).apply {
                text = c.toString()
                textSize = 24f
                setOnClickListener { edt.append(c.toString()) }
            }
            // A width of 0 with column weight 1 makes the three keys of each row share its width
            // equally.
            grid.addView(b, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
                GridLayout.spec(GridLayout.UNDEFINED, 1f)
            ).apply {
                width = 0
                height = px(60)
            })
        }
        root.addView(grid)

        // --- Action : effacer / appeler / contacts ---
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // The three buttons share these params, so each takes a third of the row.
        val lp = LinearLayout.LayoutParams(0, px(56), 1f).apply {
            setMargins(px(4), px(8), px(4), 0)
        }
        row.addView(Button(this).apply {
            text = "⌫"
            setOnClickListener {
                val s = edt.text
                // Removes only the last character. An empty field is left as it is.
                if (s.isNotEmpty()) s.delete(s.length - 1, s.length)
            }
        }, lp)
        row.addView(Button(this).apply {
            text = "Appeler"
            setBackgroundColor(Color.parseColor("#15803D"))
            setTextColor(Color.WHITE)
            setOnClickListener { place(edt.text.toString()) }
        }, lp)
        row.addView(Button(this).apply {
            text = "Contacts"
            setOnClickListener {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI))
                } catch (e: Exception) { /* pas de gestionnaire Contacts */ }
            }
        }, lp)
        root.addView(row)

        // --- Récents ---
        root.addView(TextView(this).apply {
            text = "Appels récents"
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, px(20), 0, px(6))
        })
        // Must be assigned before fill() and before onResume, which calls loadRecents() after
        // onCreate.
        recents = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(recents)

        setContentView(scroll(root))
        fill(intent)
    }

    private lateinit var recents: LinearLayout

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        fill(intent)
    }

    override fun onResume() {
        super.onResume()
        loadRecents()
    }

    /** Numéro transmis par un intent `tel:`. */
    private fun fill(i: Intent?) {
        // Only a tel: URI is used. For tel:5145550199 the scheme-specific part is 5145550199.
        // Other schemes or a missing data URI leave the field untouched.
        val n = i?.data?.takeIf { it.scheme == "tel" }?.schemeSpecificPart
        if (!n.isNullOrBlank()) edt.setText(n)
    }

    private fun place(raw: String) {
        // Only the surrounding whitespace is removed. Everything else, including * and #, is
        // passed on as typed.
        val n = raw.trim()
        if (n.isEmpty()) return
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            pending = n
            // READ_CALL_LOG is requested in the same dialog, so one grant can also unlock the
            // recents list.
            perms.launch(arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG))
            return
        }
        try {
            getSystemService(TelecomManager::class.java)
                .placeCall(Uri.fromParts("tel", n, null), Bundle())
            // Logged only after placeCall returns without throwing, and only the masked tail of
            // the number is written.
            DiagLog.log(this, "appel_sortant ${DiagLog.mask(n)}")
        } catch (e: Exception) {
            // Any failure is reported by its exception class name only, both in the log and in the
            // toast.
            DiagLog.log(this, "appel_sortant_erreur ${e.javaClass.simpleName}")
            Toast.makeText(this, "Appel impossible : ${e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
        }
    }

    private fun loadRecents() {
        // Clears the previous rows so that the repeated calls from onResume and the permission
        // callback do not stack duplicates.
        recents.removeAllViews()
        if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            recents.addView(Button(this).apply {
                text = "Autoriser l'accès au journal d'appels"
                setOnClickListener {
                    perms.launch(
                        arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
                    )
                }
            })
            return
        }
        try {
            val cur = contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.TYPE, CallLog.Calls.DATE
                ),
                null, null, "${CallLog.Calls.DATE} DESC"
            ) ?: return
            var shown = 0
            cur.use {
                // The query sorts by DATE DESC, so this shows the 40 newest entries at most.
                while (it.moveToNext() && shown < 40) {
                    shown++
                    val num = it.getString(0).orEmpty()
                    val named = it.getString(1)
                    // A type that is not listed gets an empty label, and its line then starts with
                    // " · ".
                    val type = when (it.getInt(2)) {
                        CallLog.Calls.INCOMING_TYPE -> "↙ reçu"
                        CallLog.Calls.OUTGOING_TYPE -> "↗ composé"
                        CallLog.Calls.MISSED_TYPE -> "✕ manqué"
                        CallLog.Calls.REJECTED_TYPE -> "⊘ refusé"
                        CallLog.Calls.BLOCKED_TYPE -> "⊘ bloqué"
                        else -> ""
                    }
                    // A relative time such as "5 minutes ago", computed from the call's epoch
                    // milliseconds.
                    val quand = DateUtils.getRelativeTimeSpanString(it.getLong(3))
                    // The cached contact name wins when present. Otherwise the raw number goes
                    // through ContactNames.format.
                    val label = if (!named.isNullOrBlank()) named else ContactNames.format(num)
                    recents.addView(TextView(this).apply {
                        text = "$label\n$type · $quand"
                        textSize = 15f
                        setPadding(0, px(8), 0, px(8))
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        // A tap copies the raw number into the field, not the displayed label.
                        setOnClickListener { edt.setText(num) }
                    })
                }
            }
        } catch (e: Exception) {
            // Only the exception class name is logged, and any rows already added stay on screen.
            DiagLog.log(this, "journal_appels_erreur ${e.javaClass.simpleName}")
        }
    }
}
