/*
 * Runs the chip reading flow end to end. A gateway server is started with the access keys it
 * offers, and the host opens a capture link holding a capability that gateway issued. The test
 * then fills the screen, taps a scripted card and reads the outcome text. After each test the
 * gateway is closed and the endpoint system property is cleared, so the next test starts with its
 * own.
 */
package com.elrania.mobile.identitynfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import stubs.CardStandIn;
import stubs.NfcGatewayStandIn;

/** A chip read relayed to the NFC gateway, from IdentityNfc.open to the result on screen. */
@RunWith(RobolectricTestRunner.class)
public class IdentityNfcTest {
    private static final String MRZ = "IDFRAMARTIN<<LEA<<<<<<<<<<<<<<<<<<<<<<<<<<<<<9001011F3001011FRA<<<<<<<<<<<<<<<2";
    private NfcGatewayStandIn gateway;
    private Host host;
    private String capability;

    @After
    public void stop() {
        if (gateway != null) gateway.close();
        System.clearProperty("synobex.gateway.endpoint");
    }

    private Activity opened(String... keys) throws Exception {
        // Port 0 lets the gateway pick a free port; the keys passed in decide the screen's first
        // prompt, a CAN field for one key and a choice of key for two.
        gateway = NfcGatewayStandIn.start(0, keys);
        System.setProperty("synobex.gateway.endpoint", gateway.endpoint());
        host = Host.start();
        // The capability issued here goes after the hash of the capture link and turns up again in
        // the video link.
        capability = gateway.issue();
        assertTrue(host.call("IdentityNfc", "open", "{\"url\":\"https://veridex.example/nfc-capture#" + capability + "\"}")
                .getBoolean("success"));
        // host.started() returns the activity the open call launched, and the tests drive that
        // activity from here on.
        return host.started();
    }

    /**
     * Callers fill the key fields first; the helper ticks consent, presses read, waits for the
     * prompt to place the card, then taps the card.
     */
    private void read(Activity screen, CardStandIn.Card card) throws Exception {
        ((CompoundButton) Host.find(screen, "J’accepte la lecture de la puce pour cette vérification de ma pièce.")).setChecked(true);
        Host.find(screen, "Lire la puce").performClick();
        assertTrue(host.until(screen, "Posez"));
        CardStandIn.tap(screen, card);
    }

    @Test
    public void aCanReadShowsTheResultAndOffersTheVideo() throws Exception {
        Activity screen = opened("can");
        assertTrue(host.until(screen, "Lien reçu. Saisissez le CAN imprimé sur votre carte, puis donnez votre accord."));
        Host.find(screen, "CAN à six chiffres, imprimé sur la carte").setText("123456");
        CardStandIn.Card card = CardStandIn.Card.identityCard("123456", MRZ);
        read(screen, card);
        assertTrue(host.until(screen, "Signature des données : Réussi"));
        String text = Host.screen(screen);
        assertTrue(text.contains("Authentification de la puce : Non évalué"));
        assertTrue(text.contains("Pièce lue : Carte d’identité"));
        // The card received six commands in all, and the first must be exactly these bytes as
        // relayed from the gateway.
        assertEquals(6, card.received.size());
        assertArrayEquals(new byte[] {0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x3f, 0x00}, card.received.get(0));
        Host.find(screen, "Continuer la vérification vidéo").performClick();
        String video = shadowOf(screen).getNextStartedActivity().getDataString();
        assertEquals("https://veridex.example/verify-identity#" + capability, video);
    }

    @Test
    public void aCardThatRefusesTheCanSaysSo() throws Exception {
        Activity screen = opened("can");
        assertTrue(host.until(screen, "Lien reçu."));
        Host.find(screen, "CAN à six chiffres, imprimé sur la carte").setText("123456");
        // The card holds a different CAN from the one typed, which the screen reports as a
        // refusal.
        read(screen, CardStandIn.Card.identityCard("654321", MRZ));
        assertTrue(host.until(screen, "La carte a refusé le CAN saisi."));
    }

    @Test
    public void aPassportIsReadWithItsMrz() throws Exception {
        // With both keys offered, the screen asks which key to use and shows the V2 consent text.
        Activity screen = opened("can", "mrz");
        assertTrue(host.until(screen, "Lien reçu. Choisissez la clé de votre pièce"));
        assertTrue(Host.screen(screen).contains(Consent.V2.getText()));
        ((CompoundButton) Host.find(screen, "Passeport ou titre de séjour : la bande MRZ")).setChecked(true);
        Host.find(screen, "Numéro du document (9 caractères au plus)").setText("18AB12345");
        Host.find(screen, "Date de naissance (AAMMJJ)").setText("900101");
        Host.find(screen, "Date d’expiration de la pièce (AAMMJJ)").setText("300101");
        // The card is built with the same document number and dates as those typed, so the MRZ key
        // matches.
        read(screen, CardStandIn.Card.passport("18AB12345", "900101", "300101", MRZ));
        assertTrue(host.until(screen, "Pièce lue : Passeport"));
        assertTrue(Host.screen(screen).contains("Signature des données : Réussi"));
    }

    @Test
    public void badLinksShortKeysAndClosedRequestsAreRefused() throws Exception {
        Activity screen = opened("can");
        // A link with another path is refused by the open call itself, with an error.
        assertEquals("not a Synobex NFC capture link", host.call("IdentityNfc", "open",
                "{\"url\":\"https://veridex.example/other#" + gateway.issue() + "\"}").getJSONObject("error").getString("message"));
        assertTrue(host.until(screen, "Lien reçu."));
        // Five digits are one short of the six a CAN needs, so the read button stays disabled even
        // though consent is given.
        Host.find(screen, "CAN à six chiffres, imprimé sur la carte").setText("12345");
        ((CompoundButton) Host.find(screen, "J’accepte la lecture de la puce pour cette vérification de ma pièce.")).setChecked(true);
        assertFalse(Host.find(screen, "Lire la puce").isEnabled());

        // A capability closed on the gateway before it is opened leads to the expired message, and
        // the screen then shows no pending verification.
        String closed = gateway.issue();
        gateway.close(closed);
        host.call("IdentityNfc", "open", "{\"url\":\"https://veridex.example/nfc-capture#" + closed + "\"}");
        screen = host.started();
        assertTrue(host.until(screen, "Cette demande de vérification a expiré ou n’accepte plus de lecture."));
        assertTrue(Host.screen(screen).contains("Aucune vérification en attente."));
    }
}
