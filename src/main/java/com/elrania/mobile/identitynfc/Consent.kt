/*
 * Each value ties a version identifier to the full French wording of the chip-read consent. The
 * text is built by joining string pieces, so any edit to it changes what that version's wording
 * says.
 */
package com.elrania.mobile.identitynfc

/**
 * The consent versions for a chip read, and their exact text.
 */
enum class Consent(val version: String, val text: String) {
    /**
     * The first version names only the CAN as entered data. It states that just the check summary
     * and data hashes reach the verification file.
     */
    V1(
        version = "identity-nfc-read-v1",
        text = "La puce transmet les données d’état civil et le portrait au service " +
            "Synobex, qui vérifie leur signature et, si la carte le permet, " +
            "l’authenticité de la puce. Ni code PIN ni empreintes digitales ne sont " +
            "demandés. Le CAN et les données brutes restent en mémoire le temps de la " +
            "lecture ; seul le résumé des contrôles et les empreintes cryptographiques " +
            "des données rejoignent votre dossier de vérification. Ce contrôle ne " +
            "vérifie pas la personne présente et nécessite une revue humaine.",
    ),
    /**
     * Adds the MRZ as an alternative to the CAN. It states that the identity fields, except the
     * photo, go to a further recipient once the signature is verified, and it gives a 24-hour
     * deletion limit.
     */
    V2(
        version = "identity-nfc-read-v2",
        text = "La puce transmet les données d’état civil et le portrait au service " +
            "Synobex, qui vérifie leur signature et, si la pièce le permet, " +
            "l’authenticité de la puce. Ni code PIN ni empreintes digitales ne sont " +
            "demandés. Si la signature est vérifiée, les données d’identité lues dans " +
            "la puce — nom, prénoms, date de naissance, sexe, nationalité, numéro et " +
            "date d’expiration de la pièce, mais pas la photo — sont transmises à " +
            "Numid pour certifier la fiche de la personne. Synobex ne les conserve pas " +
            "au-delà de la session de vérification : elles sont effacées avec ses " +
            "médias, sous 24 heures. Le CAN ou les éléments de la bande MRZ, et les " +
            "données brutes, restent en mémoire le temps de la lecture ; le résumé des " +
            "contrôles et les empreintes cryptographiques des données rejoignent votre " +
            "dossier de vérification. Ce contrôle ne vérifie pas la personne présente " +
            "et nécessite une revue humaine.",
    ),
}
