/*
 * Fetches number reputation, sends reports and reads the latest screening from a remote JSON API
 * over HTTPS, using a per-install Bearer token kept in private SharedPreferences. Every public
 * call goes through request, which calls ensureRegistered first when auth is needed, so the first
 * authenticated call registers the device with a persisted random install id. Responses are mapped
 * into data classes with defaults for absent fields. A 401 clears the token and retries once with
 * a fresh registration, and any other non-2xx code becomes ApiException. All calls block on
 * network I/O.
 */
package net.evvalix.protect

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

/**
 * Client HTTP minimal (HttpURLConnection) de l'API.
 * Authentification Bearer par jeton propre à l'installation, obtenu via POST /devices/register.
 */
class ApiClient(private val ctx: Context) {

    /**
     * Holds install_id and token across restarts; removing token is what forces a new
     * registration.
     */
    private val prefs = ctx.getSharedPreferences("protect", Context.MODE_PRIVATE)

    /**
     * The UUID is created and saved on first use, so every later registration sends the same id.
     */
    private fun installId(): String {
        var id = prefs.getString("install_id", null)
        if (id == null) { id = UUID.randomUUID().toString(); prefs.edit().putString("install_id", id).apply() }
        return id
    }

    /**
     * Only checks that a token is stored; the server may still reject it.
     */
    fun hasToken(): Boolean = prefs.getString("token", null) != null

    /** S'enregistre auprès du serveur si nécessaire ; retourne le jeton. */
    @Synchronized
    fun ensureRegistered(): String {
        // A stored token returns without network; @Synchronized stops two threads on this client
        // from registering twice. The call uses auth = false so request does not come back here.
        prefs.getString("token", null)?.let { return it }
        val body = form("install_id" to installId(), "platform" to "android", "app_version" to BuildConfig.VERSION_NAME)
        val j = request("POST", "/devices/register", body, auth = false)
        // getString throws JSONException when jeton is absent, and then no token is stored.
        val tok = j.getString("jeton")
        prefs.edit().putString("token", tok).apply()
        DiagLog.log(ctx, "appareil_enregistre")
        return tok
    }

    data class Reputation(
        val numero: String,
        val niveau: String,
        val signaleurs: Int,
        val categories: List<String>,
        val verifie: Boolean,
        val avertissement: String
    )

    fun reputation(rawNumber: String): Reputation {
        /**
         * Keeps only digits and '+', e.g. "+33 6 12-34" becomes "+3361234", then enc turns '+'
         * into %2B in the path.
         */
        val n = rawNumber.filter { it.isDigit() || it == '+' }
        val j = request("GET", "/numbers/${enc(n)}/reputation", null, auth = true)
        return parseReputation(j)
    }

    fun report(rawNumber: String, category: String, comment: String?): Reputation {
        // The number is sent unfiltered here, and a null comment is sent as an empty string.
        val body = form("numero" to rawNumber, "categorie" to category, "commentaire" to (comment ?: ""))
        return parseReputation(request("POST", "/reports", body, auth = true))
    }

    /** Résultat du dernier filtrage renvoyé par le serveur. */
    data class Screening(
        val statut: String,
        val verdict: String,
        val nom: String,
        val organisation: String,
        val lien: String,
        val motif: String,
        val indices: List<String>
    )

    fun latestScreening(sinceEpochSec: Long): Screening {
        val j = request("GET", "/screenings/latest?since=$sinceEpochSec", null, auth = true)
        /**
         * A missing indices array gives an empty list; the !! only runs when the length is above
         * zero, so the array is non-null there.
         */
        val indices = j.optJSONArray("indices")
        return Screening(
            statut = j.optString("statut", "aucun"),
            verdict = j.optString("verdict"),
            nom = j.optString("nom"),
            organisation = j.optString("organisation"),
            lien = j.optString("lien"),
            motif = j.optString("motif"),
            indices = (0 until (indices?.length() ?: 0)).map { indices!!.getString(it) }
        )
    }

    private fun parseReputation(j: JSONObject): Reputation {
        val cats = j.optJSONArray("categories")
        return Reputation(
            numero = j.optString("numero"),
            niveau = j.optString("niveau", "aucun"),
            signaleurs = j.optInt("signaleurs", 0),
            categories = (0 until (cats?.length() ?: 0)).map { cats!!.getString(it) },
            verifie = j.optBoolean("verifie", false),
            avertissement = j.optString("avertissement")
        )
    }

    /**
     * Form encoding: a space becomes '+', '&' becomes %26.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * ("a b" to "x&y") yields "a+b=x%26y".
     */
    private fun form(vararg p: Pair<String, String>): String =
        p.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }

    private fun request(method: String, path: String, body: String?, auth: Boolean, retried: Boolean = false): JSONObject {
        // Fetching the token may itself perform the registration request before this connection
        // opens.
        val token = if (auth) ensureRegistered() else null
        val url = URL((prefs.getString("api_base", null) ?: BuildConfig.API_BASE) + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Milliseconds; running past either limit throws SocketTimeoutException, an IOException.
        conn.connectTimeout = 3000
        conn.readTimeout = 4000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "VeltoraGuard-Android/${BuildConfig.VERSION_NAME}")
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        }
        try {
            if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null; then text is "" and j is empty, so the error falls back to
            // "http_<code>".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // A non-JSON body makes the constructor throw JSONException; on an error status such a
            // body counts as empty, so the error still ends as ApiException or the 401 retry.
            val j = if (code !in 200..299) runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                else if (text.isNotBlank()) JSONObject(text) else JSONObject()
            // retried limits this to one retry; a second 401 ends as ApiException(401, …).
            if (code == 401 && auth && !retried) {
                // jeton refusé : on efface et on ré-enregistre une fois
                prefs.edit().remove("token").apply()
                DiagLog.log(ctx, "jeton_refuse_reenregistrement")
                return request(method, path, body, auth, retried = true)
            }
            if (code !in 200..299) {
                if (code == 429 && j.has("niveau")) {
                    throw ApiException(code, j.optString("erreur", "trop_de_requetes"))
                }
                throw ApiException(code, j.optString("erreur", "http_$code"))
            }
            return j
        } finally {
            // Runs on every path, including after the recursive retry returns and when an
            // exception is thrown.
            conn.disconnect()
        }
    }

    /**
     * Subclassing IOException lets callers catch transport failures and API errors together.
     */
    class ApiException(val code: Int, val erreur: String) : IOException("HTTP $code $erreur")
}
