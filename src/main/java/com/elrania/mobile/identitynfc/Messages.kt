/*
 * Maps each read outcome to the French text shown to the person. Completed reads are split on
 * their incomplete reason, while failed reads are passed to the failure mapping. Two helpers give
 * labels for document kinds and check statuses. Neither outcome switch has an else branch, so a
 * new Incomplete or Failure value must be given text here before this compiles.
 */
package com.elrania.mobile.identitynfc

import app.synobex.nfc.android.NfcProtocol

/**
 * French copy for every outcome.
 */
object Messages {
    /**
     * Appended where the read approved no identity: the refusal and incompatibility cases,
     * cancellation and unexpected responses.
     */
    const val NO_IDENTITY_APPROVED = "Aucune identité n’a été approuvée."

    /**
     * video changes only the message for a clean completion, where incomplete is null; every other
     * branch ignores it.
     */
    fun of(outcome: ReadOutcome, video: Boolean = true): String = when (outcome) {
        is ReadOutcome.Completed -> when (outcome.incomplete) {
            // With video, the text says that NFC did not verify the person present and points to
            // the video step; without it, the text sends the person back to the app.
            null -> if (video) "Lecture terminée. La personne présente n’a pas été vérifiée par le NFC : continuez la vérification vidéo." else "Lecture terminée, revenez sur Numid."
            // The CAN refusal mentions six printed digits, while the MRZ refusal asks for the
            // document number and two dates in YYMMDD form.
            ReadOutcome.Incomplete.CAN_REFUSED ->
                "La carte a refusé le CAN saisi. Vérifiez les six chiffres imprimés sur cette carte, puis recommencez. $NO_IDENTITY_APPROVED"
            ReadOutcome.Incomplete.MRZ_REFUSED ->
                "La pièce a refusé les éléments saisis. Vérifiez le numéro du document et les deux dates (AAMMJJ) dans la bande MRZ en bas de la pièce, puis recommencez. $NO_IDENTITY_APPROVED"
            ReadOutcome.Incomplete.CARD_NOT_COMPATIBLE ->
                "Cette carte ne répond pas comme une carte d’identité française au format carte. Seule la CNI délivrée depuis 2021 peut être lue avec le CAN. $NO_IDENTITY_APPROVED"
            ReadOutcome.Incomplete.DOCUMENT_NOT_COMPATIBLE ->
                "Cette pièce ne répond pas comme un passeport biométrique ou un titre de séjour à puce. $NO_IDENTITY_APPROVED"
            // Unlike the CONTACT_LOST failure, this completed outcome also states that no identity
            // was approved.
            ReadOutcome.Incomplete.CHIP_READ_INCOMPLETE ->
                "La puce n’a pas pu être lue jusqu’au bout. Gardez la carte immobile contre le dos du téléphone, puis recommencez. $NO_IDENTITY_APPROVED"
        }
        is ReadOutcome.Failed -> of(outcome.failure)
    }

    /**
     * Among failures, only CANCELLED and UNEXPECTED_RESPONSE carry the no-approval sentence;
     * timing, contact, network and service failures give a retry hint instead.
     */
    fun of(failure: ReadOutcome.Failure): String = when (failure) {
        ReadOutcome.Failure.CANCELLED ->
            "Lecture annulée. $NO_IDENTITY_APPROVED"
        ReadOutcome.Failure.EXPIRED ->
            "Le délai de lecture est écoulé. Recommencez, puis posez la carte dès que l’écran le demande."
        ReadOutcome.Failure.CONTACT_LOST ->
            "Le contact avec la carte a été perdu. Gardez-la immobile contre le dos du téléphone pendant toute la lecture, puis recommencez."
        ReadOutcome.Failure.PHONE_UNSUPPORTED ->
            "Le lecteur NFC de ce téléphone ne sait pas transmettre les commandes de cette carte. Essayez avec un autre téléphone."
        ReadOutcome.Failure.NETWORK ->
            "La connexion au service de vérification a été interrompue. Vérifiez la connexion internet, puis recommencez."
        ReadOutcome.Failure.SERVICE_UNAVAILABLE ->
            "Le service de lecture est momentanément indisponible. Recommencez dans un instant."
        ReadOutcome.Failure.NOT_CONFIGURED ->
            "La lecture de la puce n’est pas disponible pour cette demande. Reprenez depuis votre vérification Numid."
        // REQUEST_CLOSED and LINK_REFUSED both send the person back to the QR code, while
        // NOT_CONFIGURED sends them back to the verification itself.
        ReadOutcome.Failure.REQUEST_CLOSED ->
            "Cette demande de vérification a expiré ou n’accepte plus de lecture. Reprenez depuis le QR code affiché par Numid."
        ReadOutcome.Failure.LINK_REFUSED ->
            "Ce lien de vérification n’est pas valable. Reprenez depuis le QR code affiché par Numid."
        // Asks the person to retry only if this is their phone, because another read has taken
        // over the request.
        ReadOutcome.Failure.ATTEMPT_REPLACED ->
            "Une autre lecture a commencé pour cette demande. Recommencez ici si c’est bien votre téléphone."
        ReadOutcome.Failure.RATE_LIMITED ->
            "Trop de tentatives rapprochées. Patientez quelques minutes, puis recommencez."
        ReadOutcome.Failure.REFUSED ->
            "Le service a refusé la lecture. Recommencez en donnant votre accord ; si cela se répète, mettez Numid à jour."
        ReadOutcome.Failure.UNEXPECTED_RESPONSE ->
            "La lecture a été interrompue par une réponse inattendue du service. Recommencez. $NO_IDENTITY_APPROVED"
    }

    /**
     * A null kind also falls to the else branch, so callers get null for both a missing kind and
     * an unrecognised one.
     */
    fun documentLabel(kind: String?): String? = when (kind) {
        "identity_card" -> "Carte d’identité"
        "passport" -> "Passeport"
        "residence_permit" -> "Titre de séjour"
        "other" -> "Autre document"
        // An unrecognised kind has no label.
        else -> null
    }

    /** The check-row status as French copy. */
    fun label(check: NfcProtocol.Check): String = when (check.status()) {
        "passed" -> "Réussi"
        "failed" -> "Échec"
        else -> "Non évalué"
    }
}
