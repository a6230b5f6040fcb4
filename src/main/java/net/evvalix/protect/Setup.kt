/*
 * Reports which parts of the protection setup are still missing. The two telecom roles and the
 * runtime permissions are read live from the system. Manual steps the system cannot check are
 * stored as flags in the private "protect" preferences, and those flags are only ever set to true.
 * missing() counts the unmet items among protection, contacts, notifications and the Xiaomi step;
 * the dock and wizard flags are not counted. For example, on a non-Xiaomi device that holds the
 * screening role and has the contact permissions but not notifications, missing() returns 1.
 */
package net.evvalix.protect

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

/** Ce qui reste à accorder pour que la protection soit complète. */
object Setup {

    /**
     * Every flag lives in this one preferences file, and nothing here clears a flag once it is
     * set.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("protect", Context.MODE_PRIVATE)

    /** Appareil Xiaomi / Redmi / POCO. */
    val isXiaomi: Boolean
        get() = Build.MANUFACTURER.lowercase() in listOf("xiaomi", "redmi", "poco")

    // --- Rôles ---

    fun dialer(ctx: Context): Boolean =
        ctx.getSystemService(RoleManager::class.java)
            .isRoleHeld(RoleManager.ROLE_DIALER)

    /**
     * Holding either this role or the dialer role is enough for isProtected.
     */
    fun screening(ctx: Context): Boolean =
        ctx.getSystemService(RoleManager::class.java)
            .isRoleHeld(RoleManager.ROLE_CALL_SCREENING)

    // --- Permissions ---

    private fun granted(ctx: Context, p: String) =
        ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /**
     * All three permissions must be granted; a single denial makes the contacts step count as
     * missing.
     */
    val CONTACT_PERMS = arrayOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.CALL_PHONE
    )

    /**
     * If READ_CONTACTS and READ_CALL_LOG are granted but CALL_PHONE is denied, this returns false.
     */
    fun contacts(ctx: Context): Boolean =
        CONTACT_PERMS.all { granted(ctx, it) }

    fun notifications(ctx: Context): Boolean =
        granted(ctx, Manifest.permission.POST_NOTIFICATIONS)

    // --- Étapes manuelles, mémorisées dans les préférences ---

    fun xiaomiDone(ctx: Context): Boolean =
        !isXiaomi || prefs(ctx).getBoolean("xiaomi_ok", false)

    /**
     * apply() writes to disk in the background, but the next read through prefs already sees true.
     */
    fun setXiaomiDone(ctx: Context) =
        prefs(ctx).edit().putBoolean("xiaomi_ok", true).apply()

    /**
     * Unlike the Xiaomi step, this applies on every device and is not part of missing().
     */
    fun dockDone(ctx: Context): Boolean =
        prefs(ctx).getBoolean("dock_ok", false)

    /**
     * Once set, dockDone stays true for as long as the preferences are kept.
     */
    fun setDockDone(ctx: Context) =
        prefs(ctx).edit().putBoolean("dock_ok", true).apply()

    // --- Assistant ---

    fun wizardDone(ctx: Context): Boolean =
        prefs(ctx).getBoolean("wizard_done", false)

    /**
     * Marks the assistant as finished; this flag has no effect on missing().
     */
    fun setWizardDone(ctx: Context) =
        prefs(ctx).edit().putBoolean("wizard_done", true).apply()

    /** Protégé dès que l'application tient le rôle de numérotation ou de filtrage. */
    fun isProtected(ctx: Context): Boolean =
        dialer(ctx) || screening(ctx)

    /** Nombre d'étapes encore manquantes. */
    fun missing(ctx: Context): Int = listOf(
        isProtected(ctx),
        contacts(ctx),
        notifications(ctx),
        xiaomiDone(ctx)
    ).count { !it }
}
