package com.elrania.mobile.identitynfc

import app.synobex.nfc.android.RelayLoop
import java.io.IOException

/**
 * A relay card that watches the exchanged commands and responses to tell why a
 * read stopped: a refused key, a refusal before any authentication began, a lost
 * contact, or a command the phone cannot send.
 */
class ObservedCard(private val card: RelayLoop.Card) : RelayLoop.Card {
    @Volatile
    private var authenticationStarted = false
    @Volatile
    private var refusedEarly = false

    /** Refused during GENERAL AUTHENTICATE or EXTERNAL AUTHENTICATE. */
    @Volatile
    var keyRefused = false
        private set

    /** A refusal before any authentication command was sent. */
    val refusedBeforeAuthentication: Boolean
        get() = refusedEarly && !authenticationStarted

    /** The tag link failed during a command. */
    @Volatile
    var contactLost = false
        private set

    /** The phone could not send a command. */
    @Volatile
    var unsupportedCommand = false
        private set

    @Throws(IOException::class)
    override fun transceive(command: ByteArray): ByteArray {
        // A command needs at least its four header bytes. A shorter one throws here before
        // anything is sent.
        val cla = command[0].toInt() and 0xff
        val ins = command[1].toInt() and 0xff
        val p1 = command[2].toInt() and 0xff
        val p2 = command[3].toInt() and 0xff
        // MSE:Set AT (00 22 C1 A4) opens the key authentication.
        if (cla == 0x00 && ins == 0x22 && p1 == 0xC1 && p2 == 0xA4) authenticationStarted = true
        // GENERAL AUTHENTICATE (00/10 86) is an authentication's exchange step;
        // GET CHALLENGE (00 84) and EXTERNAL AUTHENTICATE (00 82) belong to the MRZ authentication.
        if (
            (ins == 0x86 && (cla == 0x00 || cla == 0x10)) ||
            (ins in listOf(0x84, 0x82) && cla == 0x00)
        ) authenticationStarted = true
        // UnsupportedCommand is an IOException, so it has to be caught first. Otherwise a phone
        // limit would be recorded as a lost contact.
        val response = try {
            card.transceive(command)
        } catch (cause: UnsupportedCommand) {
            // A command too long for this phone: a phone limit, not a lost contact.
            unsupportedCommand = true
            throw cause
        } catch (cause: IOException) {
            contactLost = true
            throw cause
        }
        if (response != null && response.size >= 2) {
            // The status word is the last two bytes. For example, 90 00 gives 0x9000 (success),
            // and 63 00 gives 0x6300, a refusal.
            val status = ((response[response.size - 2].toInt() and 0xff) shl 8) or
                (response[response.size - 1].toInt() and 0xff)
            if (status != 0x9000) {
                // Only class-00 GENERAL AUTHENTICATE or EXTERNAL AUTHENTICATE refusals count as a
                // refused key. Any other refusal counts only if no authentication has begun.
                if (cla == 0x00 && (ins == 0x86 || ins == 0x82)) keyRefused = true
                else if (!authenticationStarted) refusedEarly = true
            }
        }
        // A null response from the card throws here.
        return response!!
    }

    class UnsupportedCommand : IOException("Commande NFC trop longue pour ce téléphone.")
}
