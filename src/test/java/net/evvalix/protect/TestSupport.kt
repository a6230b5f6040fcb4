package net.evvalix.protect

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The API replacement of stubs/, started once per test JVM on loopback. */
object ApiStub {
    const val VERIFIED = "+15145550777"
    val base: String by lazy {
        val java = System.getProperty("java.home") + "/bin/java"
        val p = ProcessBuilder(java, "stubs/ProtectApiServer.java", "0", VERIFIED).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val port = p.inputStream.bufferedReader().readLine().substringAfterLast(' ')
        "http://127.0.0.1:$port/api/protect/v1"
    }

    /** Points the app's "api_base" setting at the server, as a run does. */
    fun point(base: String = this.base): Context = RuntimeEnvironment.getApplication().also {
        it.getSharedPreferences("protect", Context.MODE_PRIVATE).edit().putString("api_base", base).commit()
    }

    fun http(method: String, path: String, form: String? = null, token: String? = null): Pair<Int, JSONObject> {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (form != null) { c.doOutput = true; c.outputStream.use { it.write(form.toByteArray()) } }
        val s = if (c.responseCode < 300) c.inputStream else c.errorStream
        return c.responseCode to JSONObject(s.bufferedReader().readText())
    }

    fun register(): String = http("POST", "/devices/register", "install_id=${java.util.UUID.randomUUID()}").second.getString("jeton")

    /** Reports a number from [devices] other devices. */
    fun report(number: String, devices: Int, category: String = "arnaque") = repeat(devices) {
        http("POST", "/reports", "numero=${URLEncoder.encode(number, "UTF-8")}&categorie=$category", register())
    }
}

/** The MAIN/LAUNCHER entry that a home screen shows under [label], as the intent that it starts. */
fun launcher(label: String): Intent {
    val app = RuntimeEnvironment.getApplication()
    val all = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
    val info = all.first { it.loadLabel(app.packageManager).toString() == label }.activityInfo
    return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(info.packageName, info.name)
}

/** Runs the main looper until [done] holds, while background threads work. */
fun waitFor(what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Every text shown under [v], in order. */
fun texts(v: View): List<String> = all<TextView>(v).map { it.text.toString() }

/** The view whose text or content description is [label]. */
fun find(v: View, label: String): View? =
    tree(v).firstOrNull { it.contentDescription?.toString() == label || (it is TextView && it.text.toString() == label) }

fun click(v: View, label: String) = checkNotNull(find(v, label)) { "no view $label in ${texts(v)}" }.performClick()

/** Every view under [v], [v] first. */
fun tree(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { tree(v.getChildAt(it)) } else emptyList()

inline fun <reified T : View> all(v: View): List<T> = tree(v).filterIsInstance<T>()

/** A provider that only answers queries, as the contacts and call-log providers do for the app. */
abstract class QueryOnlyProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
