package net.evvalix.protect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import java.util.Locale

/** Nom de contact et affichage d'un numéro. */
object ContactNames {

    /** Nom du contact pour ce numéro ; null si numéro vide, sans permission ou sans correspondance. */
    fun of(ctx: Context, number: String): String? {
        if (number.isBlank()) return null
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        ctx.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)?.ifBlank { null }
        }
        return null
    }

    /** Numéro tel qu'affiché : format nord-américain, ou « Numéro masqué » s'il est vide. */
    fun format(number: String): String {
        if (number.isBlank()) return "Numéro masqué"
        return PhoneNumberUtils.formatNumber(number, Locale.CANADA_FRENCH.country) ?: number
    }
}
