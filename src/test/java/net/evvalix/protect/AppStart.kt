package net.evvalix.protect

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for tools/start.sh (not in the default test run): Android has created ProtectApp;
 * this taps the app's icon as a home screen does and prints the texts of the screen that opens.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Suppress("UNCHECKED_CAST")
    private fun open(i: Intent) = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i)

    @Test
    fun start() {
        ApiStub.point(System.getProperty("api.base") ?: ApiStub.base)
        val launched = open(launcher("Evvalix Protect")).create()
        val next = shadowOf(launched.get()).nextStartedActivity
        val shown = if (launched.get().isFinishing && next != null) open(next).setup().get() else launched.start().resume().visible().get()
        waitFor { true }
        println("=== ${shown.javaClass.simpleName}\n" + texts(shown.findViewById<View>(android.R.id.content)).joinToString("\n"))
    }
}
