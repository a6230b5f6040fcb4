package net.evvalix.protect

import android.content.Context

/** Un numéro est connu quand il correspond à un contact du téléphone. */
object Contacts {
    fun isKnown(ctx: Context, number: String): Boolean = ContactNames.of(ctx, number) != null
}
