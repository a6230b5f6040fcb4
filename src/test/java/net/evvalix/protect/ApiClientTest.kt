/*
 * Robolectric tests for ApiClient over real HTTP. The first test uses ApiStub; the others use a
 * local HttpServer that records every request and replays queued replies. The tests check three
 * things: registration happens once and the token is then reused, and a 401 leads to a new
 * registration with the same install ID; form bodies and path segments are encoded; error statuses
 * map to ApiException codes and error strings. Tokens and install IDs are read from the "protect"
 * shared preferences.
 */
package net.evvalix.protect

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("protect", Context.MODE_PRIVATE)

    /** Records each request as "METHOD raw-path body" and answers from [replies], in turn. */
    private val seen = mutableListOf<String>()
    private val replies = ArrayDeque<Pair<Int, String>>()
    private val recorder = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen += "${ex.requestMethod} ${ex.requestURI.rawPath} ${ex.requestBody.readBytes().decodeToString()}"
            // Registration requests never consume a queued reply. They always get a 200 with a
            // token named after the request count, e.g. "t1" for the first request, so a
            // re-registration returns a different token.
            val (code, body) = if (ex.requestURI.path.endsWith("/devices/register")) 200 to "{\"jeton\":\"t${seen.size}\"}" else replies.removeFirst()
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stop() = recorder.stop(0)

    @Test
    fun registersOnceThenReusesTheTokenAndRegistersAgainAfterA401() {
        ApiStub.point()
        val api = ApiClient(app)
        assertEquals("aucun", api.reputation("+1 514 555 0701").niveau)
        val token = prefs.getString("token", null)!!
        val install = prefs.getString("install_id", null)!!
        assertEquals(token, ApiClient(app).ensureRegistered())
        // The stored token is replaced with one the stub does not know. The assertions that follow
        // expect a fresh token, an unchanged install ID and the re-registration log entry.
        prefs.edit().putString("token", "perime").commit()
        // The expected number is the E.164 form without its plus sign, "15145550701".
        assertEquals("+15145550701".drop(1), api.reputation("+1 514 555 0701").numero)
        assertNotEquals("perime", prefs.getString("token", null))
        assertEquals(install, prefs.getString("install_id", null))
        assertTrue(DiagLog.read(app).contains("jeton_refuse_reenregistrement"))
    }

    @Test
    fun formsAndPathsAreEncoded() {
        ApiStub.point("http://127.0.0.1:${recorder.address.port}/v1")
        replies += 200 to "{\"niveau\":\"faible\",\"signaleurs\":1,\"categories\":[\"robot\"]}"
        replies += 200 to "{}"
        replies += 200 to "{}"
        val api = ApiClient(app)
        // The comment "a&b c=d" checks form escaping: & becomes %26, = becomes %3D and a space
        // becomes +. The next call shows a null comment sent as an empty field.
        assertEquals(listOf("robot"), api.report("+1 514 555-0199", "robot", "a&b c=d").categories)
        api.report("5145550199", "autre", null)
        // In the path, the plus becomes %2B and spaces, parentheses and hyphens are dropped. A GET
        // has an empty body, which gives the trailing space in the recorded line.
        assertEquals("aucun", api.reputation("+1 (514) 555-0199").niveau)
        assertTrue(seen[0].startsWith("POST /v1/devices/register install_id="))
        assertTrue(seen[0].endsWith("&platform=android&app_version=0.7.0"))
        assertEquals(listOf(
            "POST /v1/reports numero=%2B1+514+555-0199&categorie=robot&commentaire=a%26b+c%3Dd",
            "POST /v1/reports numero=5145550199&categorie=autre&commentaire=",
            "GET /v1/numbers/%2B15145550199/reputation "
        ), seen.drop(1))
    }

    @Test
    fun errorsMapToApiException() {
        ApiStub.point("http://127.0.0.1:${recorder.address.port}/v1")
        val api = ApiClient(app)
        fun fails(code: Int, body: String): ApiClient.ApiException {
            replies += code to body
            return assertThrows(ApiClient.ApiException::class.java) { api.reputation("5145550199") }
        }
        fails(409, "{\"erreur\":\"deja_signale\"}").let { assertEquals(409 to "deja_signale", it.code to it.erreur) }
        // An empty or non-JSON body falls back to "http_" plus the status. A 429 maps to
        // "trop_de_requetes" even though its JSON body has no erreur field.
        fails(500, "").let { assertEquals(500 to "http_500", it.code to it.erreur) }
        fails(502, "<html><body>Bad Gateway</body></html>").let { assertEquals(502 to "http_502", it.code to it.erreur) }
        fails(429, "{\"niveau\":\"eleve\"}").let { assertEquals(429 to "trop_de_requetes", it.code to it.erreur) }
        // The first 401 is consumed by the original request. After one re-registration, the retry
        // gets the second 401, and that reply's error is the one thrown.
        replies += 401 to "Unauthorized"
        fails(401, "{\"erreur\":\"jeton_invalide\"}").let { assertEquals(401 to "jeton_invalide", it.code to it.erreur) }
        // Only two registrations happen, the first request's and the one after the 401, so a
        // second 401 does not start another round.
        assertEquals(2, seen.count { it.contains("/devices/register") })
    }
}
