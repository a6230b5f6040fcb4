/*
 * Loads the bundled font resources by id and memoizes each result, including null when loading
 * throws, so a missing font is looked up only once per process.
 */
package net.evvalix.protect

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

/**
 * Résout les polices packagées (Plus Jakarta Sans, fichiers locaux
 * `plusjakarta_regular/semibold/bold/extrabold` dans res/font/) pour les
 * écrans bâtis par code.
 *
 * Retourne null si la ressource est indisponible.
 */
object Fonts {
    private val cache = HashMap<Int, Typeface?>()

    fun get(ctx: Context, res: Int): Typeface? = cache.getOrPut(res) {
        try { ResourcesCompat.getFont(ctx, res) } catch (_: Exception) { null }
    }

    /**
     * The four helpers differ only in the resource id they pass to get().
     */
    fun regular(ctx: Context) = get(ctx, R.font.plusjakarta_regular)
    fun semibold(ctx: Context) = get(ctx, R.font.plusjakarta_semibold)
    fun bold(ctx: Context) = get(ctx, R.font.plusjakarta_bold)
    fun extrabold(ctx: Context) = get(ctx, R.font.plusjakarta_extrabold)
}
