/*
 * Walks WizardActivity through its steps by tapping buttons by their labels, and checks the
 * summary screen and the handoff to MainActivity. Each grant is made in the shadows before its
 * result is delivered. Role results go through receiveResult and permission results through
 * onRequestPermissionsResult. A second test starts at a given step on a Xiaomi build to reach the
 * Xiaomi step and its summary row.
 */
package net.evvalix.protect

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class WizardActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun shown(a: Activity) = texts(a.window.decorView)

    @Test
    fun walksEveryStepToTheMainScreen() {
        ApiStub.point()
        // Makes the dialer role available, so that the role step's button starts a request for it.
        app.getSystemService(RoleManager::class.java).let { shadowOf(it).addAvailableRole(RoleManager.ROLE_DIALER) }
        val a = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
        val sa = shadowOf(a)
        val root = a.window.decorView
        assertTrue(shown(a).contains("Bienvenue dans Evvalix Protect"))
        click(root, "Commencer")

        assertTrue(shown(a).contains("Étape 2 sur 7"))
        click(root, "Choisir Evvalix")
        val role = sa.nextStartedActivityForResult
        assertEquals(RoleManager.ROLE_DIALER, role.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // The role is granted before the result is delivered, so the step sees the app as the
        // holder once the result arrives.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_DIALER, app.packageName, Process.myUserHandle())
        sa.receiveResult(role.intent, Activity.RESULT_OK, null)
        assertTrue(shown(a).contains("C'est activé"))
        click(root, "Continuer")

        assertTrue(shown(a).contains("Mettez Evvalix dans votre dock"))
        click(root, "Ajouter l'icône")
        // Tapping the add-icon button pins a shortcut with the id telephone_evvalix.
        assertEquals("telephone_evvalix", app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single().id)
        click(root, "C'est fait")

        assertTrue(shown(a).contains("Reconnaître vos contacts"))
        click(root, "Autoriser l'accès")
        val req = sa.lastRequestedPermission
        assertEquals(Setup.CONTACT_PERMS.toList(), req.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*Setup.CONTACT_PERMS)
        // IntArray(3) holds three zeros, which is PERMISSION_GRANTED for each requested
        // permission.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(3))
        click(root, "Continuer")

        assertTrue(shown(a).contains("Recevoir les alertes"))
        // Skipping notifications leaves that step unset, and the summary counts it as the 1
        // remaining setting.
        click(root, "Plus tard")

        // Off Xiaomi, step 6 is skipped: the summary follows.
        waitFor("service check") { shown(a).contains("Service Evvalix connecté") && !shown(a).contains("Vérification…") }
        // Takes the slice from Application Téléphone through the status after Service Evvalix
        // connecté. Each row is checked as its label followed by its status.
        val s = shown(a)
        assertTrue(s.containsAll(listOf("Presque prêt", "Il reste 1 réglage(s). Touchez « À régler » pour y revenir.")))
        assertEquals(
            listOf("Application Téléphone", "Activé", "Icône dans le dock", "Activé", "Contacts et journal d'appels", "Activé",
                "Notifications", "À régler", "Service Evvalix connecté", "Activé"),
            s.subList(s.indexOf("Application Téléphone"), s.indexOf("Service Evvalix connecté") + 2)
        )
        // The wizard is not marked done until the final button is tapped, which then starts
        // MainActivity and finishes.
        assertFalse(Setup.wizardDone(app))
        click(root, "Ouvrir Evvalix Protect")
        assertTrue(Setup.wizardDone(app))
        assertEquals(MainActivity::class.java.name, sa.nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun xiaomiGetsItsStepAndSummaryRow() {
        ShadowBuild.setManufacturer("Xiaomi")
        ApiStub.point("http://127.0.0.1:1/api/protect/v1")
        // EXTRA_STEP 5 opens at the notifications step. Skipping it leads to the Xiaomi step,
        // since the build reports Xiaomi.
        val a = Robolectric.buildActivity(WizardActivity::class.java, Intent().putExtra(WizardActivity.EXTRA_STEP, 5)).setup().get()
        click(a.window.decorView, "Plus tard")
        assertTrue(shown(a).contains("Réglages propres à Xiaomi"))
        click(a.window.decorView, "C'est fait")
        // The unreachable API address makes the service row read Injoignable.
        waitFor("service check") { shown(a).contains("Injoignable") }
        assertTrue(shown(a).contains("Écran verrouillé (Xiaomi)"))
        // Confirming the Xiaomi step records it as done.
        assertTrue(Setup.xiaomiDone(app))
    }
}
