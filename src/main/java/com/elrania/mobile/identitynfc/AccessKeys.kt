package com.elrania.mobile.identitynfc

import app.synobex.nfc.android.NfcProtocol
import java.nio.CharBuffer

/** Access-key normalization and validation for CAN and MRZ keys. */
object AccessKeys {
    const val CAN_LENGTH = 6
    const val DOCUMENT_NUMBER_MAX = 9
    const val DATE_LENGTH = 6

    fun isCan(text: CharSequence?): Boolean =
        text != null && text.length == CAN_LENGTH && text.all { it in '0'..'9' }

    fun isDocumentNumber(text: CharSequence?): Boolean =
        text != null && text.length in 1..DOCUMENT_NUMBER_MAX && text.all { it in 'A'..'Z' || it in '0'..'9' }

    fun isMrzDate(text: CharSequence?): Boolean {
        if (text == null || text.length != DATE_LENGTH || !text.all { it in '0'..'9' }) return false
        // The year has two digits, so "000229" is accepted: year 00 passes the mod-4 check and
        // allows day 29.
        val year = (text[0] - '0') * 10 + (text[1] - '0')
        val month = (text[2] - '0') * 10 + (text[3] - '0')
        val day = (text[4] - '0') * 10 + (text[5] - '0')
        val daysInMonth = when (month) {
            2 -> if (year % 4 == 0) 29 else 28 // mod-4 heuristic, not calendar leap years
            4, 6, 9, 11 -> 30
            else -> 31
        }
        // Month 0 or 13 gets 31 days from the table but still fails here.
        return month in 1..12 && day in 1..daysInMonth
    }

    /** CAN key: six ASCII digits. Null when [text] fails [isCan]. */
    fun can(text: CharSequence?): CharArray? {
        if (!isCan(text)) return null
        val c = CharArray(CAN_LENGTH)
        // isCan has already rejected null.
        copy(text!!, c, 0)
        return c
    }

    /** MRZ key: uppercase document number + birth date + expiry date.
     * The uppercased document number copy is wiped before returning.
     */
    fun mrz(document: CharSequence?, birth: CharSequence?, expiry: CharSequence?): CharArray? {
        if (document == null || birth == null || expiry == null) return null
        if (!isMrzDate(birth) || !isMrzDate(expiry)) return null
        val doc = CharArray(document.length)
        try {
            // Only ASCII lowercase letters are uppercased.
            document.forEachIndexed { i, char -> doc[i] = if (char in 'a'..'z') char - 32 else char }
            if (!isDocumentNumber(CharBuffer.wrap(doc))) return null
            // Example: a 9-char document plus two 6-digit dates gives a 21-char key.
            val c = CharArray(doc.size + 2 * DATE_LENGTH)
            doc.copyInto(c)
            copy(birth, c, doc.size)
            copy(expiry, c, doc.size + DATE_LENGTH)
            return c
        } finally {
            // The wipe runs on every path, including the early null return.
            doc.fill('\u0000')
        }
    }

    /** Re-validation of a relayed secret: CAN ⇒ six digits;
     * MRZ ⇒ (1..9 doc)(yymmdd)(yymmdd). Null when invalid. */
    fun relay(access: Access, secret: CharArray): NfcProtocol.AccessKey? = try {
        when (access) {
            Access.CAN -> if (isCan(CharBuffer.wrap(secret))) NfcProtocol.AccessKey.can(secret) else null
            Access.MRZ -> {
                val dates = DATE_LENGTH * 2
                // A 21-char secret leaves a 9-char document. Secrets of 12 chars or fewer give
                // docSize ≤ 0 and yield null.
                val docSize = secret.size - dates
                when {
                    docSize !in 1..DOCUMENT_NUMBER_MAX -> null
                    !isDocumentNumber(CharBuffer.wrap(secret, 0, docSize)) -> null
                    !isMrzDate(CharBuffer.wrap(secret, docSize, DATE_LENGTH)) -> null
                    !isMrzDate(CharBuffer.wrap(secret, docSize + DATE_LENGTH, DATE_LENGTH)) -> null
                    else -> NfcProtocol.AccessKey.mrz(
                        secret.copyOfRange(0, docSize),
                        secret.copyOfRange(docSize, docSize + DATE_LENGTH),
                        secret.copyOfRange(docSize + DATE_LENGTH, secret.size),
                    )
                }
            }
        }
    } catch (e: IllegalArgumentException) {
        // An IllegalArgumentException raised while building the key yields null instead of
        // propagating.
        null
    }

    /** Copies [source] into [target] starting at [offset]. */
    private fun copy(source: CharSequence, target: CharArray, offset: Int) {
        // Bounds are not checked, so callers must size [target] to fit offset plus length.
        for (i in source.indices) target[offset + i] = source[i]
    }
}
